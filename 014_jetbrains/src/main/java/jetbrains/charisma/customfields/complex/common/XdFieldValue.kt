package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredStringProp

/**
 * A value of a custom field kept by name only, matched against the fields of the same name in each
 * project's bundle.
 */
abstract class XdFieldValue(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<FieldValueImpl, XdFieldValue>()

    var name by xdRequiredStringProp()

    /**
     * The custom field this value belongs to, as the concrete value type tells it.
     */
    val customField: XdCustomFieldPrototype
        get() = mpsType.getCustomField(entity).toXd()
}
