/*
 * Base for installers that put fields into the prefix tree under the "CATEGORY" key, using each
 * field's first alias, while listening to changes on entities of type E.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.youtrack.api.parser.IField
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener

public abstract class FieldKeyWordInstaller<F : IField, E : XdEntity>() : PrefixTreeInstaller<F, BaseFieldNode>("CATEGORY"), XdEntityListener<E> {
  override fun getKey(entity: F): Iterable<Pair<String, Int>> {
    // first() throws if the field has no aliases, and every key gets 0 as its second value.
    return listOf(Pair(entity.aliases.first().alias, 0))
  }

  override fun processRemoved(values: Iterable<BaseFieldNode>?) {
    if (values != null) {
      for (`it` in values) {
        // Removed nodes are only marked expired, not dropped, and a null collection is ignored.
        `it`.expired = true
      }
    }
  }
}
