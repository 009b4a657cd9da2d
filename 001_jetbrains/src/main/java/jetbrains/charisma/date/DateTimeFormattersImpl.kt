/*
 * Holds a fixed table of date display formats keyed by localization id and answers every lookup by
 * name from it, falling back to one default descriptor when the name is null or unknown. Each
 * overridden accessor goes through getFormatDescriptorById, then reads either a prebuilt Joda
 * formatter or a raw pattern string off the chosen descriptor. The table and the default are built
 * once, when the service bean is constructed.
 */
package jetbrains.charisma.date

import org.springframework.stereotype.Service

@Service("dateTimeFormatters")
class DateTimeFormattersImpl : DateTimeFormatters {

    /**
     * Its patterns equal those of the medium_with_24h entry, but its id is not a key in
     * formatters, so it is reached only through the fallback.
     */
    val defaultFormatter = FormatDescriptor(
            localizationId = "youtrack.datefieldfromat.default",
            dateTimePattern = "d MMM yyyy HH:mm",
            datePattern = "d MMM yyyy",
            dateNoYearPattern = "d MMM",
            monthPattern = "MMM yyyy")
    /**
     * associateBy keys each descriptor by its localizationId, and a duplicate id would keep the
     * later entry. Each descriptor builds its formatters in its constructor, so an invalid pattern
     * here fails bean creation.
     */
    val formatters =  listOf(
            FormatDescriptor(
                    localizationId = "youtrack.datefieldformat.short_dayfirst_with_time",
                    dateTimePattern = "dd/MM/yy HH:mm",
                    datePattern = "dd/MM/yy",
                    dateNoYearPattern = "dd/MM",
                    monthPattern = "MM/yy"
            ),
            FormatDescriptor(
                    localizationId = "youtrack.datefieldfromat.short_monthfirst_with_time",
                    dateTimePattern = "MM/dd/yy HH:mm",
                    datePattern = "MM/dd/yy",
                    dateNoYearPattern = "MM/dd",
                    monthPattern = "MM/yy"
            ),
            FormatDescriptor(
                    localizationId = "youtrack.datefieldformat.medium_with_24h",
                    dateTimePattern = "d MMM yyyy HH:mm",
                    datePattern = "d MMM yyyy",
                    dateNoYearPattern = "d MMM",
                    monthPattern = "MMM yyyy"
            ),
            FormatDescriptor(
                    localizationId = "youtrack.datefieldformat.medium_with_AM_PM",
                    dateTimePattern = "d MMM yyyy hh:mm aaa",
                    datePattern = "d MMM yyyy",
                    dateNoYearPattern = "d MMM",
                    monthPattern = "MMM yyyy"
            ),
            FormatDescriptor(
                    localizationId = "youtrack.datefieldformat.long_with_24h",
                    dateTimePattern = "d MMMM yyyy HH:mm:ss",
                    datePattern = "d MMMM yyyy",
                    dateNoYearPattern = "d MMMM",
                    monthPattern = "MMMM yyyy"
            ),
            FormatDescriptor(
                    localizationId = "youtrack.datefieldformat.long_with_AM_PM",
                    dateTimePattern = "d MMMM yyyy hh:mm:ss aaa",
                    datePattern = "d MMMM yyyy",
                    dateNoYearPattern = "d MMMM",
                    monthPattern = "MMMM yyyy"
            ),
            FormatDescriptor(
                    localizationId = "youtrack.datefieldformat.iso_format_with_time",
                    dateTimePattern = "yyyy-MM-dd'T'HH:mm:ss",
                    datePattern = "yyyy-MM-dd",
                    dateNoYearPattern = "MM-dd",
                    monthPattern = "yyyy-MM"
            )
    ).associateBy { it.localizationId }

    /**
     * Both formatter getters return a formatter that prints with one full pattern but parses
     * several shorter layouts (see FormatDescriptor).
     */
    override fun getFormatterForName(name: String?) = getFormatDescriptorById(name).dateTimeFormatter

    override fun getDateFormatterForName(name: String?) = getFormatDescriptorById(name).dateFormatter

    /**
     * A null id never matches a key, so it gets the default. For example,
     * "youtrack.datefieldformat.iso_format_with_time" yields yyyy-MM-dd'T'HH:mm:ss, while "iso"
     * yields d MMM yyyy HH:mm.
     */
    fun getFormatDescriptorById(localizationId: String?): FormatDescriptor =
            this.formatters[localizationId] ?: defaultFormatter

    /**
     * The pattern getters return only the print pattern, not the extra layouts the formatters
     * accept when parsing.
     */
    override fun getPatternForName(name: String?) = getFormatDescriptorById(name).dateTimePattern

    override fun getDatePatternForName(name: String?) = getFormatDescriptorById(name).datePattern
}
