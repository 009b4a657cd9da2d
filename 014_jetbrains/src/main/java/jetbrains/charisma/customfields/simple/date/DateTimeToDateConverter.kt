/*
 * Registers a converter from the date-and-time type to the date type under the bean name
 * dateTimeToDateConverter.
 */
package jetbrains.charisma.customfields.simple.date

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.common.dateTimeFieldType
import org.springframework.stereotype.Service

@Service(value = "dateTimeToDateConverter")
open class DateTimeToDateConverter : SimpleTypeConverter() {
    @PostConstruct
    fun init() {
        name = "DateTimeToDateConverter"
        localizedNameGetter = Localization.dateTimeToDate
        from = dateTimeFieldType
        to = dateFieldType
    }

    /**
     * Returns each stored millisecond value unchanged; this method does not round it to a day.
     */
    override fun getNewValue(value: Any): Any? = value
}
