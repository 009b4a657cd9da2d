/*
 * Spring bean for the assignee supplied field, which holds a single user value. After
 * construction, init sets its ordinal and localization ids. createDefaults stores emptyFieldText
 * as the null value text of new user field defaults. The prototype lookup first tries a prototype
 * found by this field's name.
 */
package jetbrains.charisma.customfields.predefined

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.complex.user.XdUserCustomFieldDefaults
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity

import org.springframework.stereotype.Component

@Component("issueAssignee")
class IssueAssigneeSuppliedField : BaseSuppliedField() {

    @PostConstruct
    fun init() {
        ordinal = 3
        emptyFieldTextLocalizationId = Localization.noAssignee
        fieldNameLocalizationId = Localization.assigneeName
        aliasesLocalizationId = Localization.assigneeAliases
    }

    /**
     * Ties the assignee to the single-user field type, which the prototype fallback below also
     * filters on.
     */
    override fun getCustomFieldType(): CustomFieldType<*, *> = singleUserFieldType

    /**
     * Creates user field defaults with nullValueText set to emptyFieldText and returns the
     * underlying store entity.
     */
    override fun createDefaults(): Entity = XdUserCustomFieldDefaults.new { nullValueText = emptyFieldText }.entity

    // Falls back to any prototype of the single user type when none has this field's name
    override fun getPrototypeNullable(): Entity? =
            XdCustomFieldPrototype.findPrototype(fieldName)?.entity
                    ?: CustomFieldPrototypeImpl.filterByType(XdCustomFieldPrototype.all().entityIterable, singleUserFieldType).firstOrNull()
}
