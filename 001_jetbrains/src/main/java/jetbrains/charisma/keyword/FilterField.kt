/*
 * Base for filter fields exposed as resources. The base field may be absent at construction, but
 * every derived property reads it, and reading it while absent throws IllegalArgumentException.
 */
package jetbrains.charisma.keyword

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdProject

abstract class FilterField(@JsonIgnore private val _baseField: IField? = null) : Entity() {

    open val baseField: IField
        get() = _baseField ?: throw IllegalArgumentException("Can't get FilterField, as its BaseField is still null")

    abstract fun getPresentation(): String

    open val name: String
        get() = getPresentation()

    open val aggregateable: Boolean
        get() = baseField.isAggregateable

    /**
     * A field with no aliases is not sortable.
     */
    open val sortable: Boolean
        get() = baseField.aliases.any { it.isSort }

    abstract fun find(): FilterField

    open fun getUsedIn(): List<XdProject>? = null
}
