/*
 * Exposes a stored issue link prototype as a REST entity whose fields are declared with the
 * string, boolean and long metadata delegates. Anyone may read it, but updates need the
 * ADMIN_UPDATE_APP permission. updateFrom first runs the base update and then copies the eight
 * editable fields from the incoming entity.
 */
package jetbrains.charisma.persistent.link

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.toXd

open class IssueLinkType: XdDatabaseEntity(), Secured {

    /**
     * Converted to the typed XdIssueLinkPrototype on every access, not cached.
     */
    override val xdEntity: XdIssueLinkPrototype
        get() = entity.toXd()

    open val readOnly: Boolean
        get() = xdEntity.isReadOnly

    /**
     * Read from the stored property named "id", so the exposed name differs from the stored one.
     */
    open val uid: Long by long().by("id")

    override fun canAccess() = true

    override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)

    var name: String? by string()
    var localizedName: String? by string()
    var sourceToTarget: String? by string()
    var localizedSourceToTarget: String? by string()
    var targetToSource: String? by string()
    var localizedTargetToSource: String? by string()
    var directed: Boolean by boolean()
    var aggregation: Boolean by boolean()

    /**
     * readOnly and uid are left out of the copied list, so an update never changes them.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        val simpleProps = arrayListOf(
                IssueLinkType::name,
                IssueLinkType::localizedName,
                IssueLinkType::sourceToTarget,
                IssueLinkType::localizedSourceToTarget,
                IssueLinkType::targetToSource,
                IssueLinkType::localizedTargetToSource,
                IssueLinkType::directed,
                IssueLinkType::aggregation
        )

        // Each listed property is applied from that in turn; adding a new editable field means
        // adding it to simpleProps.
        simpleProps.forEach {
            prop ->
            this.apply(that, prop)
        }
    }
}
