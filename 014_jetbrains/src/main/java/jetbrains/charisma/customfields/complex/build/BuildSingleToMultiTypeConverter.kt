/*
 * A Spring component that converts a single-value build field to a multi-value one, set up after
 * construction.
 */
package jetbrains.charisma.customfields.complex.build

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.SingleToMultiTypeConverter
import org.springframework.stereotype.Component

@Component
class BuildSingleToMultiTypeConverter : SingleToMultiTypeConverter() {

    @PostConstruct
    fun init() {
        name = "SingleToMultiBuildFieldTypeConverter"
        localizedNameGetter = Localization.buildSingleToMulti
        // The direction is the reverse of BuildMultiToSingleTypeConverter: from single to multi.
        from = singleBuildFieldType
        to = multiBuildFieldType
    }
}
