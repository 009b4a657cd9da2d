package jetbrains.youtrack.textindex.exactMatch

import jetbrains.exodus.entitystore.EntityId

/**
 * Follows the text index as documents are added, deleted or the index is cleared, and answers
 * exact-match searches over the texts it was given.
 */
interface ExactMatchTextIndexListener {
  /**
   * The ids of the entities of entityType whose text contains q exactly.
   */
  fun searchFor(entityType: String, q: String): Iterable<EntityId>

  fun documentAdded(id: EntityId, docText: String)

  fun documentDeleted(id: EntityId)

  fun indexCleared()
}
