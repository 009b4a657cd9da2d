package jetbrains.charisma.customfields.simple.string

import jetbrains.charisma.customfields.simple.common.persistence.SimpleIssueFieldValue

/**
 * A string custom field value in a query; the text is its own presentation.
 */
class StringFieldValue(value: String, description: String?) :
        SimpleIssueFieldValue<String>(value, value, description ?: "", 0)
