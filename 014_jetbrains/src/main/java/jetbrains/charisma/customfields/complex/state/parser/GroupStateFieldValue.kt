/*
 * Search value that stands for a whole group of states, unresolved when isUnresolved is true and
 * resolved otherwise, instead of one XdState. It always declares itself unintersectable and
 * reports the state field type's lone custom field as its field. The companion returns the
 * localized words for resolved and unresolved in a given locale.
 */
package jetbrains.charisma.customfields.complex.state.parser

import java.util.Locale

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.api.parser.IField

class GroupStateFieldValue(val isUnresolved: Boolean,
                           name: String,
                           description: String,
                           shouldSuggest: Boolean = true)
    : BaseFieldValue<XdState>(null, name, description, 0, shouldSuggest) {

    private val stateFieldType: SingleStateFieldType = singleStateFieldType

    override fun isUnintersectable(): Boolean = true

    override fun getAloneField(): IField? = stateFieldType.getAloneCustomField()

    companion object {
        fun getResolvedInLocale(locale: Locale): String = Localization.resolved(locale)

        fun getUnresolvedInLocale(locale: Locale): String = Localization.unresolved(locale)
    }
}
