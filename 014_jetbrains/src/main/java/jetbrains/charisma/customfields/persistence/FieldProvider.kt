/*
 * Resolves a parser IField for an implementer that names either a custom field prototype or the
 * presentation of a predefined field.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.youtrack.api.parser.IField

interface FieldProvider {
    val predefinedFieldPresentation: String?
    val customFieldPrototype: XdCustomFieldPrototype?

    fun findField(): IField? {
        val prototype = customFieldPrototype
        // A set prototype wins over the presentation, and with neither set no field is found.
        return when {
            prototype != null -> categorizedFieldService.findCategorizedField(prototype.entity)
            predefinedFieldPresentation != null -> predefinedFieldService.findPredefinedField(predefinedFieldPresentation!!)
            else -> null
        }
    }
}
