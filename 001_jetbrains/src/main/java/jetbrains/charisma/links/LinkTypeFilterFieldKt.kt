/*
 * Resolves a field id to a field in the link category of the prefix tree. It returns null when no
 * link-type entry has that id.
 */
@file:JvmName("LinkTypeFilterFieldKt")

package jetbrains.charisma.links

import jetbrains.charisma.links.persistent.LinkTypeFieldNode
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.parser.IField

fun findLinkFilterField(id: String): IField? {
  // The predicate narrows the lookup to LinkTypeFieldNode entries, so ids of other field kinds are
  // not matched.
  return BaseField.findCategoryField(id, object : IPredicate<BaseFieldNode> {
    override fun matches(fieldNode: BaseFieldNode): Boolean {
      return fieldNode is LinkTypeFieldNode
    }
  })

}
