/*
 * A Spring component named multipleToSingleBuildTypeConverter that converts a build field from
 * multi-value to single-value.
 */
package jetbrains.charisma.customfields.complex.build

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.BundleMultiToSingleTypeConverter
import org.springframework.stereotype.Component

@Component("multipleToSingleBuildTypeConverter")
class BuildMultiToSingleTypeConverter : BundleMultiToSingleTypeConverter() {

    /**
     * Runs after construction, and from and to are read through the service locator here, so both
     * field type beans must be resolvable by then.
     */
    @PostConstruct
    fun init() {
        name = "MultiToSingleBuildFieldTypeConverter"
        localizedNameGetter = Localization.buildMultiToSingle
        from = multiBuildFieldType
        to = singleBuildFieldType
    }
}
