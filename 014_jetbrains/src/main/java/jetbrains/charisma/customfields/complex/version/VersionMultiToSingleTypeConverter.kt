/*
 * Spring component, registered by an explicit bean name, that converts a multi-value version field
 * type into a single-value one and is configured once after construction.
 */
package jetbrains.charisma.customfields.complex.version

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.BundleMultiToSingleTypeConverter

import org.springframework.stereotype.Component

@Component("multipleToSingleVersionTypeConverter")
class VersionMultiToSingleTypeConverter : BundleMultiToSingleTypeConverter() {
    /**
     * Runs after Spring creates the bean and sets the converter's name, localized label, source
     * type (multi) and target type (single).
     */
    @PostConstruct
    fun init() {
        name = "MultiToSingleVersionFieldTypeConverter"
        localizedNameGetter = Localization.versionMultiToSingle
        from = multiVersionFieldType
        to = singleVersionFieldType
    }
}
