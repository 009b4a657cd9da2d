/*
 * Presents a LinkTypeField as a filter field. The id is the link role, the presentation is the
 * capitalized role, and linkId is the issue link id. find() resolves the id back to a field in the
 * link category.
 */
package jetbrains.charisma.links

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.links.persistent.LinkTypeField
import jetbrains.charisma.persistent.link.issueLinkId
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.exception.require

open class LinkTypeFilterField(baseField: IField? = null) : FilterField(baseField) {
  override val id: String
    get() = linkTypeField().link.role

  override fun getPresentation(): String = linkTypeField().link.capitalizedRole

  val linkId: String
    get() = linkTypeField().link.issueLinkId()

  private fun linkTypeField(): LinkTypeField {
    // Throws if baseField is null or is not a LinkTypeField, so every getter here needs a
    // link-type base.
    return this.baseField as LinkTypeField
  }

  override fun find(): FilterField {
    this.require(FilterField::id)
    // findLinkFilterField may return null, which gives a wrapper with no base field.
    return LinkTypeFilterField(findLinkFilterField(this.id))
  }
}
