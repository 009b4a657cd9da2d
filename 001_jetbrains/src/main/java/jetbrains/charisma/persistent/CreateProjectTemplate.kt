package jetbrains.charisma.persistent

import jetbrains.gap.resource.Entity

/**
 * Without a template, getId and name throw NullPointerException.
 */
open class CreateProjectTemplate(private val template: ProjectTemplate? = null) : Entity() {
    override fun getId(): String = template!!.name

    val name: String get() = template!!.name
}
