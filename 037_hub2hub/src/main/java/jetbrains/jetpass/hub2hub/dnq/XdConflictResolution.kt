package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * How a stored conflict is resolved: the [resolutionType], whether it is the one the import chose
 * ([isDefault]) or the administrator's, the property values the imported entity gets instead of
 * its own ([propertyOverrides]) and, when the choice can't work, a [message] saying why.
 */
class XdConflictResolution(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdConflictResolution>("JPConflictResolution", SpringStoreContainer) {
        fun create(type: ResolutionType, isDefault: Boolean): XdConflictResolution = new {
            resolutionType = type
            this.isDefault = isDefault
        }
    }

    private var typeName: String by xdRequiredStringProp(dbName = "resolutionType")

    var resolutionType: ResolutionType
        get() = ResolutionType.valueOf(typeName)
        set(value) {
            typeName = value.name
        }

    var isDefault: Boolean by xdBooleanProp()

    var conflict: XdEntityConflict by XdConflictResolutionParentLinkFactory(XdEntityConflict::resolution, null)()

    val propertyOverrides: XdMutableQuery<XdConflictProperty> by xdLink0_N(XdConflictProperty)

    /** Why the resolution can't be carried out; null if it can. */
    var message: String? by xdStringProp()

    /** The overrides become the properties given. */
    fun setPropertyOverrides(properties: Iterable<Property>) {
        propertyOverrides.clear()
        properties.forEach { propertyOverrides.add(XdConflictProperty.new(it.name, it.value)) }
    }

    /**
     * Checks that the resolution can be carried out and keeps the reason in [message] if not: ASK
     * leaves the conflict open, and an imported entity created anew must not clash with the local
     * ones again, so each property it clashes on needs another value that no local entity of its
     * type has.
     */
    fun validate(currentUserId: String?) {
        val problems = mutableListOf<String>()
        when (resolutionType) {
            ResolutionType.ASK -> problems.add("Choose how to resolve the conflict")
            ResolutionType.CREATE -> {
                val overrides = propertyOverrides.asSequence().associate { it.propertyName to it.value }
                val txn = DnqUtils.getCurrentPersistentSession()
                conflict.conflictProps.asSequence().forEach { prop ->
                    val name = prop.propertyName
                    val value = overrides[name]
                    if (value == null || value == prop.value) {
                        problems.add("A new ${conflict.entityType} needs another $name than \"${prop.value}\"")
                    } else if (txn != null && !txn.find(conflict.entityType, name, value).isEmpty) {
                        problems.add("$name \"$value\" is used already")
                    }
                }
            }
            else -> Unit
        }
        message = problems.takeIf { it.isNotEmpty() }?.joinToString("; ")
    }
}
