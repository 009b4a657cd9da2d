/*
 * Spring service that registers a float-to-integer field conversion that rounds each value up to
 * the next higher whole number.
 */
package jetbrains.charisma.customfields.simple.floatType

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import org.springframework.stereotype.Service

@Service("upperFloatToIntConverter")
class UpperBoundFloatToIntegerTypeConverter: SimpleTypeConverter() {
    /**
     * Runs after Spring creates the bean and fills in the inherited source type, target type and
     * names.
     */
    @PostConstruct
    fun init() {
        from = floatFieldType
        to = integerFieldType
        name = "Upper bound float to int converter"
        localizedNameGetter = Localization.floatToIntCeil
    }

    override fun getNewValue(value: Any): Int {
        // Ceils toward positive infinity, so 2.1 gives 3 and -2.7 gives -2. Kotlin's Double.toInt
        // clamps results outside the Int range to Int.MAX_VALUE or Int.MIN_VALUE.
        return Math.ceil((value as Float).toDouble()).toInt()
    }
}
