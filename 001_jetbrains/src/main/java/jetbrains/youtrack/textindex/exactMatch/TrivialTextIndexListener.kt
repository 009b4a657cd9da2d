/*
 * Implements the exact-match index listener with nothing behind it: every document event is
 * ignored and nothing is stored.
 */
package jetbrains.youtrack.textindex.exactMatch

import java.util.Collections

import jetbrains.exodus.entitystore.EntityId

class TrivialTextIndexListener : ExactMatchTextIndexListener {
  override fun searchFor(entityType: String, q: String): Iterable<EntityId> {
    // Finds no matches for any entity type or query.
    return Collections.emptyList()
  }

  override fun documentAdded(id: EntityId, docText: String) {
  }

  override fun documentDeleted(id: EntityId) {
  }

  override fun indexCleared() {
  }
}
