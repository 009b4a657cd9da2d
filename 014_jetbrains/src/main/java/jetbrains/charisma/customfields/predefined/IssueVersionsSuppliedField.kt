/*
 * Abstract base for supplied fields whose values are project versions. The field type is
 * multi-version, the value may be null and there is no default value. createBundle makes an empty
 * versions bundle. getProjectField looks up the project field without creating it first. When
 * creation is requested and none exists, it creates the field and swaps the new field's bundle for
 * the bundle of the paired field that a subclass names. This way both fields draw on one set of
 * versions.
 */
package jetbrains.charisma.customfields.predefined

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.simple.common.getProjectField
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.plugins.SuppliedField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

abstract class IssueVersionsSuppliedField : BaseBundleSuppliedField() {

    override fun getDefaultValueName(): String? = null

    override fun canHaveNullValue(): Boolean {
        return true
    }

    override fun getCustomFieldType(): CustomFieldType<*, *> = multiVersionFieldType

    override fun createBundle(name: String): Entity {
        val bundle = XdProjectVersionsBundle.new { this.name = name }
        return bundle.entity
    }

    override fun bundleMatchesType(bundle: Entity): Boolean {
        return bundle.toXd<XdEntity>() is XdProjectVersionsBundle
    }

    /**
     * Returns an existing field unchanged, even when create is true. When create is false and
     * nothing exists, returns null.
     */
    override fun getProjectField(project: Entity, create: Boolean): Entity? {
        val xdProject = project.toXd<XdProject>()
        val field = super.getProjectField(project, false)
        if (create && field == null) {
            val newField = super.getProjectField(project, true)?.toXd<XdProjectCustomField>()
            val fixField = getPairedField().getProjectField(xdProject)
            // A freshly created field shares the bundle of the paired field instead of keeping its own new one
            if (fixField is XdBundleProjectCustomField && newField is XdBundleProjectCustomField && newField.bundle.isNew) {
                // The replaced bundle is deleted only while it is still new, so a bundle that was
                // already stored is never removed here.
                newField.bundle.delete()
                newField.bundle = (fixField as XdBundleProjectCustomField).bundle
            }
            return newField?.entity
        }
        return field
    }

    /**
     * Subclasses name the field whose project field supplies the shared bundle.
     */
    protected abstract fun getPairedField(): SuppliedField
}
