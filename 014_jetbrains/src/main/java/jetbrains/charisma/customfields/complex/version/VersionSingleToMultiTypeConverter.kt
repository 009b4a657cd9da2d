/*
 * Spring component that converts a single-value version field type into a multi-value one, the
 * reverse of the multi-to-single version converter.
 */
package jetbrains.charisma.customfields.complex.version

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.SingleToMultiTypeConverter

import org.springframework.stereotype.Component

@Component
class VersionSingleToMultiTypeConverter : SingleToMultiTypeConverter() {

    /**
     * After bean creation, sets the name, localized label, source type (single) and target type
     * (multi).
     */
    @PostConstruct
    fun init() {
        name = "SingleToMultiVersionFieldTypeConverter"
        localizedNameGetter = Localization.versionSingleToMulti
        from = singleVersionFieldType
        to = multiVersionFieldType
    }
}
