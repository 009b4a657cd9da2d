/*
 * Spring component that sets up a bundle converter from the multi-value enum field type to the
 * single-value one. Its name, localized name and both types are assigned in init after
 * construction, and the types are fetched from the service locator at that time.
 */
package jetbrains.charisma.customfields.complex.enumeration

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.BundleMultiToSingleTypeConverter
import org.springframework.stereotype.Component

@Component("multiToSingleEnumConverter")
class EnumMultiToSingleTypeConverter : BundleMultiToSingleTypeConverter() {
    @PostConstruct
    fun init() {
        name = "MultiToSingleEnumFieldTypeConverter"
        localizedNameGetter = Localization.enumMultiToSingle
        from = multiEnumFieldType
        to = singleEnumFieldType
    }
}
