/*
 * Gives the name of the issue property that holds a simple field's value, which is the id of the
 * prototype this entity wraps.
 */
package jetbrains.charisma.customfields.simple.common.persistence

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.toXd

fun Entity.getFieldPropertyName() = this.toXd<XdAbstractCustomFieldPrototype>().id
