/*
 * Indexes an entity under the keys that splitWords derives from its option. Any change to the
 * option string re-indexes all of them.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import kotlinx.dnq.XdEntity

public abstract class XdSpaceSeparatedInstaller<T : XdEntity>(treeKey: String) : XdOptionKeyInstaller<T>(treeKey) {
  override fun getKey(entity: T): Iterable<Pair<String, Int>> {
    return PrefixTreeInstaller.splitWords(getOption(entity), 0)
  }
}
