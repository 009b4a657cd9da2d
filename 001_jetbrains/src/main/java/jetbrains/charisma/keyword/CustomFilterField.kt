/*
 * Presents a prototyped IField as a secured FilterField backed by a CustomField. The CustomField
 * is rebuilt from the base field's prototype entity on every access, and id, presentation, access
 * check and project lists all go through it. find takes another route: it looks the prototype up
 * again by id, asks categorizedFieldService for the categorized field, and wraps that in a new
 * instance. The result is built from the stored prototype, not from this instance's base field.
 */
package jetbrains.charisma.keyword

import jetbrains.charisma.main.findById
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd

open class CustomFilterField(_baseField: IField? = null) : FilterField(_baseField), Secured {

    /**
     * Nothing is cached. A missing prototype and a failed wrap both throw IllegalArgumentException
     * with the same message, so callers cannot tell the two apart.
     */
    open val customField: CustomField
        get() {
            val customFieldPrototype = baseField.customFieldPrototype
            if (customFieldPrototype == null) {
                throw IllegalArgumentException("Can't get CustomField, since FilterField ${baseField.presentation} is not prototyped")
            }
            return XodusDatabase.wrap(CustomField::class.java, customFieldPrototype) ?: throw IllegalArgumentException("Can't get CustomField, since FilterField ${baseField.presentation} is not prototyped")
        }

    override val id: String
        get() {
            return customField.id
        }

    override fun getPresentation(): String {
        return customField.mpsClass.getNamePresentation(customField.entity)
    }

    override fun canAccess(): Boolean {
        return customField.canAccess()
    }

    /**
     * This is the same project list that getUsedIn returns, but wrapped as Project instead of
     * converted to XdProject.
     */
    open val projects: Iterable<Project>
        get() = customField.mpsClass.getProjects(customField.entity).map { XodusDatabase.wrap(Project::class.java, it) }

    /**
     * The lookup is keyed by id, which itself reads customField, so it needs a prototyped base
     * field. If the stored entity is gone, this throws instead of returning null.
     */
    private val prototype: Entity
        get() = findById(CustomField::class, id)?.entity ?: throw IllegalArgumentException("Can't find custom field prototype $id or it was removed")

    override fun find(): FilterField {
        // The id is checked before prototype looks it up.
        this.require(FilterField::id)
        return CustomFilterField(categorizedFieldService.findCategorizedField(prototype))
    }

    override fun getUsedIn(): List<XdProject>? {
        return customField.mpsClass.getProjects(customField.entity).map { it.toXd<XdProject>() }
    }
}
