package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater

/**
 *
 *
 * interface with REST binding for singleton root entity
 * has some value in storage
 * that may be get and updated
 *
 *
 * Type - entity type
 *
 */
interface SingletonRootEntityResource<Type : Entity> : EntityGetter<Type>, EntityUpdater<Type>
