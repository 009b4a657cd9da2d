/*
 * Persisted field with an extra `localizedName` string. Its presentation text is not read from a
 * stored property; the legacy `mpsType` computes it from the entity.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.xdStringProp

abstract class XdLocalizableField(entity: Entity) : XdField(entity) {
    companion object : XdLegacyEntityType<LocalizableFieldImpl, XdLocalizableField>()

    var localizedName by xdStringProp()

    override val presentation: String get() {
        return mpsType.getPresentation(entity)
    }
}
