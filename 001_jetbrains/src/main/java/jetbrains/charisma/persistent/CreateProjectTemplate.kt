/*
 * Exposes a project template read-only, using its name as both id and name.
 */
package jetbrains.charisma.persistent

import jetbrains.gap.resource.Entity

open class CreateProjectTemplate(private val template: ProjectTemplate? = null) : Entity() {
    /**
     * Throws NullPointerException when the object was built with the default null template.
     */
    override val id: String get() = template!!.name

    val name: String get() = template!!.name
}
