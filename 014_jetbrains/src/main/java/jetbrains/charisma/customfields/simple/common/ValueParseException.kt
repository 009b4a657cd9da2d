package jetbrains.charisma.customfields.simple.common

import jetbrains.mps.internationalization.runtime.LocalizationObject

/**
 * A custom field value given as text could not be read; the message says why, in the current
 * user's language, followed by the format the text should have had.
 */
class ValueParseException(val reason: LocalizationObject, val expectedFormat: String) : RuntimeException() {
    override val message: String
        get() = reason.localizedMessage + ": " + expectedFormat
}
