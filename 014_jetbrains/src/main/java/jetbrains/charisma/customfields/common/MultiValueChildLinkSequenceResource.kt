package jetbrains.charisma.customfields.common

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceElementResource
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

class MultiValueChildLinkSequenceResource<P : Entity, C : Entity>(
    private val parent: DatabaseMultiValueIssueCustomField,
    private val meta: MetaData,
    private val property: KMutableProperty1<P, C?>,
    parentEntity: Entity, childProperty: KProperty1<C, P?>,
    childMeta: MetaData
) : ChildLinkSequenceResource(parentEntity, childProperty, childMeta) {

  /**
   * Child lookups go through the owning multi-value issue field.
   */
  override fun doFind(value: DatabaseEntity): DatabaseEntity? = parent.findDatabaseEntity(value)

  /**
   * Builds a resource for one element of the sequence that resolves nested paths through
   * delegation.
   */
  override fun getElementResource(element: DatabaseEntity): Any {

    class ElementChildLinkResource<P : Entity, C : Entity>(
        private val element: DatabaseEntity,
        parentEntity: Entity,
        parentResource: ChildLinkSequenceResource,
        elementMeta: MetaData)
      : ChildLinkSequenceElementResource(parentEntity, parentResource, elementMeta), DelegateBasedSubResourceGetter {

      /**
       * Both supertypes declare this method, so the super qualifier selects the delegate-based
       * version.
       */
      override fun doGetSubResource(path: String) = super<DelegateBasedSubResourceGetter>.doGetSubResource(path)

      /**
       * The JAX-RS annotations are declared on the override so it serves any single {path}
       * segment.
       */
      @Path("{path}")
      override fun getSubResource(@PathParam("path") path: String) = super<DelegateBasedSubResourceGetter>.getSubResource(path)


    }

    // The element serves as both the wrapped value and the parent entity of its own resource.
    return ElementChildLinkResource<P, C>(element, element, this, meta)
  }
}
