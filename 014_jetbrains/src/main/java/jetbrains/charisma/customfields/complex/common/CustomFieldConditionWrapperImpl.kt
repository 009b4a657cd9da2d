/*
 * Registers a Spring service named customFieldConditionWrapper whose wrap call turns a stored
 * Xodus entity into a FieldBasedCondition view and returns it as a CustomFieldCondition.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.persistence.customfields.CustomFieldCondition
import jetbrains.charisma.persistence.customfields.CustomFieldConditionWrapper
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import org.springframework.stereotype.Service

@Service("customFieldConditionWrapper")
class CustomFieldConditionWrapperImpl : CustomFieldConditionWrapper {
    override fun wrap(condition: Entity): CustomFieldCondition = XodusDatabase.wrap(FieldBasedCondition::class.java, condition)
}
