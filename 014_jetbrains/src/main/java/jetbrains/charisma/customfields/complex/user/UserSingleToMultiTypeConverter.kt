/*
 * A Spring component that, after construction, sets up the generic single-to-multi converter to
 * turn the single-user field type into the multi-user one.
 */
package jetbrains.charisma.customfields.complex.user

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.SingleToMultiTypeConverter

import org.springframework.stereotype.Component

@Component
class UserSingleToMultiTypeConverter : SingleToMultiTypeConverter() {

    /**
     * Runs once the bean is built, so name, label and types are set before use.
     */
    @PostConstruct
    fun init() {
        name = "SingleToMultiUserFieldTypeConverter"
        localizedNameGetter = Localization.userSingleToMulti
        from = singleUserFieldType
        to = multiUserFieldType
    }
}
