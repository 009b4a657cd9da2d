/*
 * Loads or creates the single text-index settings entity and configures the text index from it. If
 * an entity already exists, its twenty per-language stemmer flags are pushed to the text index
 * manager. On every call, a markup-removal function is installed on the index metadata, and five
 * Issue fields are excluded from similarity search. initTextIndexManager can also be called on its
 * own to reapply stemmer flags after the settings change.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.service.MarkupRender;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

public class TextIndexSettingsFactory {
  /**
   * Each call reinstalls the removal function and the ignored fields, even when nothing else
   * changes.
   */
  public Entity getOrCreate() {
    // Takes the first TextIndexSettings entity, if there is one.
    Entity result = QueryOperations.getFirst(QueryOperations.queryGetAll("TextIndexSettings"));
    if (EntityOperations.equals(result, null)) {
      // A newly constructed entity is not passed to initTextIndexManager, so the stemmer setters
      // are not called on this path.
      result = TextIndexSettingsImpl.constructor();
    } else {
      // Applies the stored language flags to the index manager.
      initTextIndexManager(result);
    }
    // strip markup before indexing and exclude some issue fields from similarity search
    ((TextIndexMetaData) ServiceLocator.getBean("textIndexMetaData")).setRemoveWikiFunction(new TextIndexMetaData.RemoveWikiFunction() {
      // Called per entity with its text. Only a property value of exactly Boolean.TRUE selects
      // markdown mode. A false, missing or null value uses the default markup removal.
      public String removeWiki(Entity entity, String text) {
        // A fresh builder is created on every call, so markdown mode set for one entity does not
        // carry over to the next.
        MarkupRender builder = ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder();
        if (Boolean.TRUE.equals(entity.getProperty("usesMarkdown"))) {
          return builder.markdown(true).removeMarkup(text);
        } else {
          return builder.removeMarkup(text);
        }
      }
    });
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setSimilarityIgnoredField("Issue", "issue id");
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setSimilarityIgnoredField("Issue", "attachments");
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setSimilarityIgnoredField("Issue", "comments");
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setSimilarityIgnoredField("Issue", "fields");
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setSimilarityIgnoredField("Issue", "work items");
    // Returns either the existing settings or the newly constructed entity.
    return result;
  }

  /**
   * Each of the twenty stem* properties is read as a Boolean with null as the default and passed
   * unchanged to the matching setter. The setters are independent, so their order does not matter.
   */
  public static void initTextIndexManager(Entity settings) {
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseRussianStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemRussian", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseGermanStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemGerman", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseFrenchStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemFrench", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseSpanishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemSpanish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseItalianStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemItalian", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUsePortugueseStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemPortuguese", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseDutchStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemDutch", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseSwedishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemSwedish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseFinishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemFinnish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseDanishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemDanish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseNorwegianStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemNorwegian", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseCzechStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemCzech", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUsePolishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemPolish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseLatvianStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemLatvian", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseGreekStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemGreek", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseTurkishStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemTurkish", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseArabicStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemArabic", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseChineseStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemChinese", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseJapaneseStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemJapanese", Boolean.class, null));
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).setUseKoreanStemmer((Boolean) PrimitiveAssociationSemantics.get(settings, "stemKorean", Boolean.class, null));
  }
}
