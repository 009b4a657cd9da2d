/*
 * Wraps one entity value as an abstract JSON resource, keeping SingleValueResource's get and
 * update and adding the EntityRemover and EntityReplacer contracts.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer

@Produces("application/json")
abstract class SingleEditableValueResource<Type : Entity>(value: Type) : SingleValueResource<Type>(value), EntityRemover<Type>, EntityReplacer<Type>
