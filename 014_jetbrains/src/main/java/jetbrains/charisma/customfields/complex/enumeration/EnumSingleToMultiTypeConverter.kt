/*
 * Spring component that sets up a converter from the single-value enum field type to the
 * multi-value one. Its name, localized name and both types are assigned in init after
 * construction, and the types are fetched from the service locator at that time.
 */
package jetbrains.charisma.customfields.complex.enumeration

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.SingleToMultiTypeConverter
import org.springframework.stereotype.Component

@Component("singleToMultiEnumConverter")
class EnumSingleToMultiTypeConverter : SingleToMultiTypeConverter() {
    @PostConstruct
    fun init() {
        name = "SingleToMultiEnumFieldTypeConverter"
        localizedNameGetter = Localization.enumSingleToMulti
        from = singleEnumFieldType
        to = multiEnumFieldType
    }
}
