/*
 * Specialises the keyword installer for entities indexed by one string option. That string is the
 * only key, and an update is needed only when it differs between old and current. Removal targets
 * tree values whose fieldValue equals the entity.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import kotlinx.dnq.XdEntity

public abstract class XdOptionKeyInstaller<T : XdEntity>(treeKey: String) : XdEntityKeywordInstaller<T, BaseFieldValue<T>>(treeKey) {
  protected abstract fun getOption(entity: T): String

  override fun getKey(entity: T): Iterable<Pair<String, Int>> {
    return listOf(Pair(getOption(entity), 0))
  }

  override fun requiresUpdate(old: T, current: T): Boolean {
    return getOption(old) != getOption(current)
  }

  override fun createParamPredicate(expected: T): IPredicate<BaseFieldValue<T>>? = object : IPredicate<BaseFieldValue<T>> {
    override fun matches(it: BaseFieldValue<T>): Boolean {
      return it.fieldValue == expected
    }
  }
}
