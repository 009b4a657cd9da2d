/*
 * Wraps a date format id and resolves each pattern through dateFormatter every time a property is
 * read.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.date.FormatDescriptor
import jetbrains.charisma.date.dateFormatter
import jetbrains.gap.resource.Entity

open class DateFormatDescriptor(private val formatId: Any? = "") : Entity() {
    /**
     * A null formatId yields an empty id, and any other value is turned into text, so 3 becomes
     * "3".
     */
    override val id: String get() = formatId?.toString() ?: ""

    private val formatDescriptor: FormatDescriptor
        get() = dateFormatter.getFormatDescriptorById(id)

    open val presentation: String
        get() = formatDescriptor.getPresentation()

    open val pattern: String
        get() = formatDescriptor.dateTimePattern

    open val datePattern: String
        get() = formatDescriptor.datePattern

    open val dateNoYearPattern: String
        get() = formatDescriptor.dateNoYearPattern

    open val monthPattern: String
        get() = formatDescriptor.monthPattern
}
