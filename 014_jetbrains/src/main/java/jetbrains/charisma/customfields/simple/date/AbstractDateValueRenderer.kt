/*
 * Renders Long timestamps as text at a given detail level. The level selects the superclass's raw
 * form, a fixed command format, or the user's chosen format. Subclasses supply
 * getFormatterForName, and locale and time zone are applied here on each call from the localizer
 * and the current user.
 */
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.l10n.localizer
import org.joda.time.format.DateTimeFormatter

abstract class AbstractDateValueRenderer(nullValueText: String) : FieldValueRenderer<Long>(nullValueText) {

    override fun renderValue(value: Long, level: DetalizationLevel): String {
        // Primitive and API levels use the superclass rendering and bypass the formatters below.
        when (level) {
            DetalizationLevel.PRIMITIVE_NO_LOCALIZATION, DetalizationLevel.PRIMITIVE, DetalizationLevel.API -> {
                return super.renderValue(value, level)
            }
            DetalizationLevel.COMMAND -> {
                return print(commandFormatter, value)
            }
            else -> return print(value)
        }
    }

    val commandFormatter: DateTimeFormatter
        get() = getFormatterForName("youtrack.datefieldformat.iso_format_with_time")

    /**
     * Uses the signed-in user's profile format, or the application default when no user is
     * present. It may be null and is passed to getFormatterForName as is.
     */
    protected val userFormatName: String?
        get() {
            return if (currentUser.isPresent) {
                currentUser.generalProfile.dateFieldFormat
            } else {
                xdApplicationMetaData.defaultDateFieldFormat
            }
        }

    val userFormatter: DateTimeFormatter
        get() = getFormatterForName(userFormatName).withLocale(localizer.locale).withZone(currentUser.timeZone)

    private fun print(value: Long): String {
        return userFormatter.print(value)
    }

    protected abstract fun getFormatterForName(formatName: String?): DateTimeFormatter

    /**
     * Applies the same locale and zone steps as userFormatter, but to whichever formatter the
     * caller gives.
     */
    private fun print(fmt: DateTimeFormatter, value: Long): String {
        return fmt.withLocale(localizer.locale).withZone(currentUser.timeZone).print(value)
    }
}
