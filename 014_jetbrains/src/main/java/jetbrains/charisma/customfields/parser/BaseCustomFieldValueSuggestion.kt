package jetbrains.charisma.customfields.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.api.parser.Suggestion

/**
 * Suggestion for a custom field value. The field the value belongs to is looked up through
 * prototypeFind only when the category name is first asked for; the suggestion then shows that
 * field's presentation as its category.
 */
open class BaseCustomFieldValueSuggestion(option: String, description: String?) : Suggestion(option, description) {

    private var prototypeFind: (() -> XdCustomFieldPrototype?)? = null

    fun setPrototypeFind(prototypeFind: () -> XdCustomFieldPrototype?) {
        this.prototypeFind = prototypeFind
    }

    override fun calculateCategoryName(): String? = prototypeFind?.invoke()?.presentation
}
