/*
 * Stores a project-level custom field whose values are users, linked to one users bundle and to a
 * set of default users. New instances are initialized from a prototype and project, and then the
 * caller's optional block runs. Cloning carries the bundle and default users over to the copy.
 * Moving to another bundle and refreshing issue defaults are passed to mpsType together with this
 * field's raw entity.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.user.UserProjectCustomFieldImpl
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {

    companion object : XdLegacyEntityType<UserProjectCustomFieldImpl, XdUserProjectCustomField>() {
        fun new(prototype: XdCustomFieldPrototype, project: XdProject, init: (XdUserProjectCustomField.() -> Unit)? = null): XdUserProjectCustomField {
            // init(prototype, project) runs inside new before the caller's block, so the block
            // sees a fully initialized field and can override what init set.
            return new { this.init(prototype, project) }.apply { init?.invoke(this) }
        }
    }

    override var bundle by xdLink1(XdUsersBundle, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    val defaultUsers by xdLink0_N(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    override fun clone(prototype: XdCustomFieldPrototype): XdProjectCustomField {
        return (super.clone(prototype) as XdUserProjectCustomField).apply {
            bundle = this@XdUserProjectCustomField.bundle
            // Clearing first makes the copy's default users exactly the source's set, whatever
            // super.clone left there.
            defaultUsers.clear()
            defaultUsers.addAll(this@XdUserProjectCustomField.defaultUsers)
        }
    }

    fun canMoveToBundle(newBundle: XdUsersBundle) = when {
        // A field that may be empty can always move; otherwise at least one default user must be
        // in the new bundle, e.g. defaults {a, b} and bundle users {b, c} share b, so the move is
        // allowed.
        this.canBeEmpty -> true
        else ->
            newBundle.allUsers.intersect(defaultUsers).isNotEmpty
    }

    fun moveToBundle(newBundle: XdUsersBundle) {
        mpsType.moveToBundleSync(newBundle.entity, entity)
    }

    fun ensureValuesConsistency() {
        mpsType.updateIssueDefaultsRaw(entity)
    }
}
