/*
 * Serves the value collection of a multi-value issue custom field as a REST child-link sequence.
 * Elements are looked up with the field's findDatabaseEntity. Each element is wrapped in a local
 * resource that resolves deeper paths through DelegateBasedSubResourceGetter.
 */
package jetbrains.charisma.customfields.common

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceElementResource
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KProperty1

class MultiValueChildLinkSequenceResource<ValueType : DatabaseEntity>(
    private val field: DatabaseMultiValueIssueCustomField<ValueType>,
    property: KProperty1<DatabaseMultiValueIssueCustomField<ValueType>, Collection<ValueType>>,
    meta: MetaData<DatabaseMultiValueIssueCustomField<ValueType>, Collection<ValueType>>
) : ChildLinkSequenceResource<DatabaseMultiValueIssueCustomField<ValueType>, ValueType>(field, property, meta) {

  override fun doFind(value: ValueType): ValueType? = field.findDatabaseEntity(value)

  override fun getElementResource(element: ValueType): Any {

    // Combines the sequence-element base with DelegateBasedSubResourceGetter. Both overrides below
    // name the interface with super<...>, so its implementation is the one used for sub-resource
    // paths.
    class ElementChildLinkResource(
        element: ValueType,
        parentResource: ChildLinkSequenceResource<DatabaseMultiValueIssueCustomField<ValueType>, ValueType>,
        elementMeta: MetaData<DatabaseMultiValueIssueCustomField<ValueType>, Collection<ValueType>>)
      : ChildLinkSequenceElementResource<DatabaseMultiValueIssueCustomField<ValueType>, ValueType>(element, parentResource, elementMeta), DelegateBasedSubResourceGetter<ValueType> {

      override fun doGetSubResource(path: String) = super<DelegateBasedSubResourceGetter>.doGetSubResource(path)

      /**
       * The "{path}" template binds the next path segment to path, which is then passed to the
       * delegate-based lookup.
       */
      @Path("{path}")
      override fun getSubResource(@PathParam("path") path: String) = super<DelegateBasedSubResourceGetter>.getSubResource(path)


    }

    // A new wrapper is built for each element requested, with this sequence as its parent.
    return ElementChildLinkResource(element, this, meta)
  }
}
