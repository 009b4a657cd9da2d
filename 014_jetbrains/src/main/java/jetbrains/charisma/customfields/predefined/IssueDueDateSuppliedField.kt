/*
 * Spring bean for the due date supplied field, which holds a date value. init sets only its
 * ordinal and its empty-text and name localization ids. createDefaults builds plain defaults that
 * set no null value text.
 */
package jetbrains.charisma.customfields.predefined

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.persistence.XdCustomFieldDefaults
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity

import org.springframework.stereotype.Component

@Component("issueDueDate")
class IssueDueDateSuppliedField : BaseSuppliedField() {

    @PostConstruct
    fun init() {
        ordinal = 8
        emptyFieldTextLocalizationId = Localization.noDueDate
        fieldNameLocalizationId = Localization.dueDateName
    }

    override fun createDefaults(): Entity = XdCustomFieldDefaults.new().entity

    /**
     * Returns false, so this field opts out of automatic attachment.
     */
    override fun isAutoAttached() = false

    override fun getCustomFieldType(): CustomFieldType<*, *> = dateFieldType
}
