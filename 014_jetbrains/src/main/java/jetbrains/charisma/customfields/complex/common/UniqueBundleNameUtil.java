/*
 * Builds a name for a new bundle and makes it unique among all Bundle entities. The two-argument
 * generateUniqueBundleName gets the project and the prototype's display name from a project custom
 * field, then delegates to the three-argument form. That form fills a localized template with the
 * project name and an elements name and hands the text to generateUniqueName. generateUniqueName
 * keeps the base text and appends 1, 2, 3 and so on until no Bundle carries the result.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.LocalizationService;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class UniqueBundleNameUtil {
  private UniqueBundleNameUtil() {
  }

  public static String generateUniqueBundleName(Entity projectCustomField, Entity bundle) {
    return generateUniqueBundleName(AssociationSemantics.getToOne(projectCustomField, "project"), ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectCustomField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(projectCustomField, "prototype")), bundle);
  }

  public static String generateUniqueBundleName(Entity project, String prototypeName, Entity bundle) {
    // With no bundle the elements name comes from the prototype; otherwise it is the given
    // bundle's own name.
    String elementsName = EntityOperations.equals(bundle, null) ? nameFromPrototype(prototypeName) : (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    String name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UniqueBundleNameUtil.new_bundle_for_project_template",
      new Object[]{
        PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()),
        elementsName
      });
    return generateUniqueName(name);
  }

  public static String nameFromPrototype(String prototypeName) {
    // Only the default locale gets the first plural form from PluralUtil; other locales use the
    // prototype name unchanged.
    return ((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale() ? PluralUtil.getPlurals(prototypeName)[0] : prototypeName;
  }

  public static String generateUniqueName(String name) {
    return generateUniqueName(new StringBuilder(name));
  }

  private static String generateUniqueName(StringBuilder name) {
    int originalLen = name.length();
    String generatedName = name.toString();
    int index = 1;
    while (!isUniqueName(generatedName)) {
      // The bare name is tried first, and truncating back to the original length keeps suffixes
      // from piling up: if 'Tasks' and 'Tasks1' are taken, the next try is 'Tasks2', not
      // 'Tasks12'.
      name.setLength(originalLen);
      name.append(index++);
      generatedName = name.toString();
    }
    return  name.toString();
  }

  private static boolean isUniqueName(String name) {
    return QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", name)));
  }

}
