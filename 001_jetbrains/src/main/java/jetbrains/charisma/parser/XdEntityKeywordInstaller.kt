/*
 * Keeps a prefix tree in step with entity events. New entities are added asynchronously, and
 * removals drop their keys synchronously. A synchronous update replaces the old keys with the new
 * ones only when the subclass's requiresUpdate reports a change. Removal goes through every key of
 * the entity and deletes only the tree values that match the predicate built for that entity.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener

public abstract class XdEntityKeywordInstaller<T : XdEntity, V>(treeKey: String) : PrefixTreeInstaller<T, V>(treeKey), XdEntityListener<T> {
  protected abstract fun requiresUpdate(old: T, current: T): Boolean

  override fun addedAsync(added: T) {
    add(added)
  }

  override fun updatedAsync(old: T, current: T) {
  }

  override fun removedSyncAfterConstraints(removed: T) {
    remove(removed)
  }

  override fun addedSync(added: T) {
  }

  public override fun updatedSync(old: T, current: T) {
    try {
      // Remove runs before add. In the other order, a key shared by both versions could be deleted
      // right after being added.
      if (requiresUpdate(old, current)) {
        remove(old)
        add(current)
      }
    } catch (e: EntityRemovedInDatabaseException) {
      // the entity is already gone, only its old keys have to be dropped
      remove(old)
    }
  }

  protected open fun remove(entity: T) {
    for (k in getKey(entity)) {
      // Only values under this word that match the entity's predicate are removed, so other
      // entries under the same word stay.
      remove(treeKey, k.first, createParamPredicate(entity))
    }
  }

  public open fun listen() {
  }

  protected abstract fun createParamPredicate(expected: T): IPredicate<V>?
}
