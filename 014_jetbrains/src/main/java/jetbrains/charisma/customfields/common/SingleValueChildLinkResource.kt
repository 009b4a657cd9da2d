/*
 * Serves the single value of a single-value issue custom field as a REST child link. Values are
 * found through the field's findDatabaseEntity, and deeper paths are resolved through
 * DelegateBasedSubResourceGetter.
 */
package jetbrains.charisma.customfields.common

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KMutableProperty1

class SingleValueChildLinkResource<ValueType : DatabaseEntity>(
    private val field: DatabaseSingleValueIssueCustomField<ValueType>,
    property: KMutableProperty1<DatabaseSingleValueIssueCustomField<ValueType>, ValueType?>,
    meta: MetaData<DatabaseSingleValueIssueCustomField<ValueType>, ValueType>
) : ChildLink<DatabaseSingleValueIssueCustomField<ValueType>, ValueType>(field, property, meta), DelegateBasedSubResourceGetter<ValueType> {

  override fun doFind(value: ValueType): ValueType? = field.findDatabaseEntity(value)

  /**
   * Both sub-resource methods call the interface's implementation explicitly through
   * super<DelegateBasedSubResourceGetter>, just as the multi-value element resource does.
   */
  override fun doGetSubResource(path: String) = super<DelegateBasedSubResourceGetter>.doGetSubResource(path)

  @Path("{path}")
  override fun getSubResource(@PathParam("path") path: String) = super<DelegateBasedSubResourceGetter>.getSubResource(path)

}
