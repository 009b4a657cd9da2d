/*
 * Represents a field colour style chosen by palette index. The background and foreground colours
 * come from the IndexedPallete entry for that index, and save builds a new instance from the id.
 */
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException

open class FieldStyle(private val index: Int? = 0) : Entity() {

    /**
     * A null index counts as 0, so FieldStyle(null).id is "0".
     */
    override val id: String
        get() = (index ?: 0).toString()

    @get:JsonIgnore
    val style: IndexedPallete
        get() = IndexedPallete.getByIndex(index ?: 0)

    val background: String?
        get() = style.bg

    val foreground: String?
        get() = style.fg

    /**
     * save parses id back to an Int. A NumberFormatException is reported as a
     * LocalizedFieldException on the "id" field.
     */
    fun save(): FieldStyle {
        try {
            return FieldStyle(id.toInt())
        } catch (ignored: NumberFormatException) {
            throw LocalizedFieldException("id", FieldStyle::class.java,
                    localizationId = "FieldColor.incorrect_style_id_provided")
        }

    }
}
