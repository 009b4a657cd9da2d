/*
 * Converts a user field from the multi-user type to the single-user type. init runs after
 * construction and sets the converter's name, localized name and both types. convertDefaultValues
 * then trims the prototype's defaults, and the default users of every project instance, to at most
 * one user each.
 */
package jetbrains.charisma.customfields.complex.user

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.MultiToSingleTypeConverter
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull

import org.springframework.stereotype.Component

@Component("multipleToSingleUserTypeConverter")
class UserMultiToSingleTypeConverter : MultiToSingleTypeConverter() {
    @PostConstruct
    fun init() {
        name = "MultiToSingleUserFieldTypeConverter"
        localizedNameGetter = Localization.userMultiToSingle
        from = multiUserFieldType
        to = singleUserFieldType
    }

    override fun convertDefaultValues(prototype: XdCustomFieldPrototype) {
        val defaults = prototype.defaults as XdUserCustomFieldDefaults
        defaults.defaultValues.removeExtraValues()
        prototype.instances.asSequence().forEach { instance ->
            (instance as XdUserProjectCustomField).defaultUsers.removeExtraValues()
        }
    }

    private fun XdMutableQuery<XdUser>.removeExtraValues() {
        // Keeps only the first user: [a, b, c] becomes [a], and an empty query stays empty because
        // nothing is added back.
        val value = firstOrNull()
        clear()
        if (value != null) {
            add(value)
        }
    }
}
