/*
 * Registers a converter from the date type to the date-and-time type.
 */
package jetbrains.charisma.customfields.simple.date

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.CustomFieldConverter
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.common.dateTimeFieldType
import org.springframework.stereotype.Service

@Service
open class DateToDateTimeConverter : CustomFieldConverter() {
    @PostConstruct
    fun init() {
        name = "DateToDateTimeConverter"
        localizedNameGetter = Localization.dateToDateTime
        from = dateFieldType
        to = dateTimeFieldType
    }

    /**
     * Changes the prototype's type to the target in place and returns the same object. No value
     * mapping happens in this method, since both types hold Long milliseconds.
     */
    override fun unsafeConvert(prototype: XdCustomFieldPrototype): XdCustomFieldPrototype {
        prototype.changeType(to)
        return prototype
    }
}
