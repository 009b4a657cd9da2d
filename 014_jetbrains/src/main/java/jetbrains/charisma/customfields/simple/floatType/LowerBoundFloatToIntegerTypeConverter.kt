/*
 * Spring service that registers a float-to-integer field conversion that rounds each value down to
 * the next lower whole number.
 */
package jetbrains.charisma.customfields.simple.floatType

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import org.springframework.stereotype.Service

@Service("lowerFloatToIntConverter")
class LowerBoundFloatToIntegerTypeConverter: SimpleTypeConverter() {
    /**
     * Runs after Spring creates the bean and fills in the inherited source type, target type and
     * names.
     */
    @PostConstruct
    fun init() {
        from = floatFieldType
        to = integerFieldType
        name = "Lower bound float to int converter"
        localizedNameGetter = Localization.floatToIntFloor
    }

    override fun getNewValue(value: Any): Int {
        // Floors toward negative infinity, so 2.7 gives 2 and -2.3 gives -3. Kotlin's Double.toInt
        // clamps results outside the Int range to Int.MAX_VALUE or Int.MIN_VALUE.
        return Math.floor((value as Float).toDouble()).toInt()
    }
}
