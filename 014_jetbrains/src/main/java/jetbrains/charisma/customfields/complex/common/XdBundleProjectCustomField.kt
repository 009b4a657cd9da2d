/*
 * A project-level custom field whose values come from a bundle, with a required bundle link and a
 * set of default values. Creating a bundle, clearing values, moving to another bundle and updating
 * issue defaults all hand the underlying entity to `mpsType`. `canMoveToBundle` is a name-based
 * check that can be run before a move. `clone` copies the bundle and the defaults onto the new
 * field.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

public class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    public companion object : XdLegacyEntityType<BundleProjectCustomFieldImpl,
            XdBundleProjectCustomField>() {
        public fun new(prototype: XdCustomFieldPrototype, project: XdProject,
                init: (XdBundleProjectCustomField.() -> Unit)? = null): XdBundleProjectCustomField {
            // Prototype and project are set inside `new`, and the optional caller block runs
            // afterwards, so that block already sees them set.
            val xdBundleProjectCustomField = new {
                this.init(prototype, project)
            }
            init?.invoke(xdBundleProjectCustomField)
            return xdBundleProjectCustomField
        }
    }

    override var bundle: XdFieldBundle<*> by xdLink1(XdFieldBundle,
            onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Stored under the database property name "defaultValues", the same name
     * `XdBundleCustomFieldDefaults` uses, even though the Kotlin name differs.
     */
    val defaultFieldValues: XdMutableQuery<XdField> by xdLink0_N(XdField, dbPropertyName = "defaultValues",
            onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    fun createBundle(name: String): XdFieldBundle<*> {
        val mpsInstance = mpsType
        return mpsInstance.createBundle(name, entity).toXd()
    }

    fun clearValuesSafe() {
        val mpsInstance = mpsType
        mpsInstance.clearValuesSafe(entity)
    }

    fun moveToBundleWithIssuesUpdate(newBundle: XdFieldBundle<*>) {
        val mpsInstance = mpsType
        mpsInstance.moveToBundle(newBundle.entity, entity)
    }

    // Movable when the field may be empty or some default value has a same-named value in the new bundle
    public fun canMoveToBundle(newBundle: XdFieldBundle<*>): Boolean {
        // For example, if the defaults are {"High"} and the new bundle has a child named "High",
        // the result is true. If the defaults are empty and `canBeEmpty` is false, the result is
        // false.
        return canBeEmpty || defaultFieldValues.asSequence().any {
            newBundle.children.firstOrNull(XdField::name eq it.name) != null
        }
    }

    public fun moveToBundle(newBundle: XdFieldBundle<*>) {
        val mpsInstance = mpsType
        mpsInstance.moveToBundleSync(newBundle.entity, entity)
    }

    public fun ensureValuesConsistency() {
        val mpsInstance = mpsType
        mpsInstance.updateIssueDefaultsRaw(entity)
    }

    override fun clone(prototype: XdCustomFieldPrototype): XdProjectCustomField =
            (super.clone(prototype) as XdBundleProjectCustomField).also {
                it.bundle = bundle
                // Clearing first makes the copy hold exactly this field's defaults, rather than
                // whatever `super.clone` left there plus these.
                it.defaultFieldValues.clear()
                it.defaultFieldValues.addAll(defaultFieldValues)
            }
}
