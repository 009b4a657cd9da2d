// Stand-in for the Xodus-DNQ text index (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.textindex;

import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import org.jetbrains.annotations.Nullable;

/**
 * The full-text index of the entities the text index metadata names. Changes are indexed in the
 * background after each flush; English is always analysed, each other language when its stemmer
 * is switched on (the index is then built anew).
 */
public interface TextIndexManager {

  /** The ids of the entities of the type (or its sub types) whose text matches the query, best first. */
  List<EntityId> search(String entityType, String query, @Nullable String fieldName);

  /** Whether the entity's current text (of all its fields, or of the one field) matches the query. */
  boolean matchesQuery(Entity entity, String query);

  boolean matchesQuery(Entity entity, String query, String fieldName);

  /** The field of the type's entities is left out when looking for entities similar to one. */
  void setSimilarityIgnoredField(String entityType, String fieldName);

  boolean isSuspended();

  void suspendIndexing();

  void resumeIndexing();

  /** Entities changed but not indexed yet. */
  int pendingDocs();

  /** Bytes the index takes on disk. */
  long getStoreSize();

  void setUseRussianStemmer(Boolean use);

  void setUseGermanStemmer(Boolean use);

  void setUseFrenchStemmer(Boolean use);

  void setUseSpanishStemmer(Boolean use);

  void setUseItalianStemmer(Boolean use);

  void setUsePortugueseStemmer(Boolean use);

  void setUseDutchStemmer(Boolean use);

  void setUseSwedishStemmer(Boolean use);

  void setUseFinishStemmer(Boolean use);

  void setUseDanishStemmer(Boolean use);

  void setUseNorwegianStemmer(Boolean use);

  void setUseCzechStemmer(Boolean use);

  void setUsePolishStemmer(Boolean use);

  void setUseLatvianStemmer(Boolean use);

  void setUseGreekStemmer(Boolean use);

  void setUseTurkishStemmer(Boolean use);

  void setUseArabicStemmer(Boolean use);

  void setUseChineseStemmer(Boolean use);

  void setUseJapaneseStemmer(Boolean use);

  void setUseKoreanStemmer(Boolean use);
}
