/*
 * Describes a configurable builder over entity type E: callers fill in nullable lambdas for the
 * value, added and removed links and change detection, plus names, then build a resolver.
 */
package jetbrains.youtrack.api.workflow

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import kotlinx.dnq.XdEntity

interface ValueResolverBuilder<E : XdEntity> {
    var getter: (E.() -> Any?)?
    var addedLinksGetter: (E.() -> Iterable<XdEntity>)?
    var removedLinksGetter: (E.() -> Iterable<XdEntity>)?

    var isChangedDelegate: (E.() -> Boolean)?

    var typeName: String?
    var propertyName: String?
    var isMutableCollection: Boolean

    /**
     * Takes the wrapper factory, project entity and association-end metadata needed to resolve a
     * reference property.
     */
    fun buildReferencePropertyValueResolver(
        iterableWrapperFactory: IterableWrapperFactory,
        project: Entity,
        associationEndMetaData: AssociationEndMetaData
    ): PropertyValueResolver
}
