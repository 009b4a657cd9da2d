/*
 * Spring service that registers a float-to-integer field conversion that rounds each value to the
 * nearest whole number.
 */
package jetbrains.charisma.customfields.simple.floatType

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import org.springframework.stereotype.Service

@Service("roundFloatToIntConverter")
class RoundFloatToIntegerTypeConverter: SimpleTypeConverter() {
    /**
     * Runs after Spring creates the bean and fills in the inherited source type, target type and
     * names.
     */
    @PostConstruct
    fun init() {
        from = floatFieldType
        to = integerFieldType
        name = "Found float to int converter"
        localizedNameGetter = Localization.floatToIntRound
    }

    override fun getNewValue(value: Any): Int {
        // Math.round(Float) rounds half up, so 2.5 gives 3 and -2.5 gives -2. It returns 0 for NaN
        // and clamps values outside the Int range.
        return Math.round(value as Float)
    }
}
