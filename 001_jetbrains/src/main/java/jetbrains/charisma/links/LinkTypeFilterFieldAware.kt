/*
 * Plugs link-type fields into the generic filter-field machinery. Fields count as link fields when
 * they are LinkTypeField instances. Lookup and listing go to the link category of the prefix tree.
 * Found fields are wrapped as LinkTypeFilterField. Storing such a field on an entity is not
 * supported, and reading one always gives null.
 */
package jetbrains.charisma.links

import jetbrains.charisma.keyword.FilterFieldAware
import jetbrains.charisma.links.persistent.LinkTypeField
import jetbrains.charisma.links.persistent.LinkTypeFieldNode
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdUser
import org.springframework.stereotype.Service

@Service
class LinkTypeFilterFieldAware : FilterFieldAware {
  companion object {
    private const val ALL_LINK_FIELDS_TYPE = "link"
  }

  override val typeWildCard: String
    get() = ALL_LINK_FIELDS_TYPE

  override fun find(id: String): IField? {
    return findLinkFilterField(id)
  }

  /**
   * The user and includeNonFilterFields are not consulted. All link fields are returned only when
   * the requested types include the "link" wildcard, and an empty list is returned otherwise.
   */
  override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> {
    return if (types.contains(ALL_LINK_FIELDS_TYPE)) BaseField.findCategoryFields(object : IPredicate<BaseFieldNode> {
      override fun matches(fieldNode: BaseFieldNode): Boolean {
        return fieldNode is LinkTypeFieldNode
      }
    }) else emptyList()
  }

  /**
   * Always null, regardless of entity and link name.
   */
  override fun getFilterField(entity: Entity, linkName: String): IField? {
    return null
  }

  /**
   * Always throws, so callers must not try to persist a link type field.
   */
  override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
    throw UnsupportedOperationException("Could save link type field as a filter field")
  }

  /**
   * Decides which fields wrap() is meant for.
   */
  override fun matches(field: IField): Boolean {
    return field is LinkTypeField
  }

  override fun wrap(field: IField): LinkTypeFilterField {
    return LinkTypeFilterField(field)
  }
}
