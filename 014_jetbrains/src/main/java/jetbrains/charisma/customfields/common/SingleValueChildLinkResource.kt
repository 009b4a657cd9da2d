package jetbrains.charisma.customfields.common

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KMutableProperty1

class SingleValueChildLinkResource<P : Entity, C : Entity>(
    private val parent: DatabaseSingleValueIssueCustomField,
    private val property: KMutableProperty1<P, C?>,
    private val meta: MetaData,
    parentEntity: Entity,
    childProperty: KMutableProperty1<C, P?>,
    childMeta: MetaData
) : ChildLink(parentEntity, childProperty, childMeta), DelegateBasedSubResourceGetter {

  /**
   * Child lookups go through the owning issue field.
   */
  override fun doFind(value: DatabaseEntity): DatabaseEntity? = parent.findDatabaseEntity(value)

  /**
   * Both supertypes declare this method, so the super qualifier selects the delegate-based
   * version.
   */
  override fun doGetSubResource(path: String) = super<DelegateBasedSubResourceGetter>.doGetSubResource(path)

  /**
   * The JAX-RS annotations are declared on the override so it serves any single {path} segment.
   */
  @Path("{path}")
  override fun getSubResource(@PathParam("path") path: String) = super<DelegateBasedSubResourceGetter>.getSubResource(path)

}
