/*
 * Spring service that registers a conversion from the integer custom field type to the float type,
 * mapping each stored Int to a Float.
 */
package jetbrains.charisma.customfields.simple.floatType

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import org.springframework.stereotype.Service

@Service("intToFloatConverter")
class IntegerToFloatTypeConverter : SimpleTypeConverter() {
    /**
     * Runs after Spring creates the bean and fills in the inherited source type, target type and
     * names.
     */
    @PostConstruct
    fun init() {
        from = integerFieldType
        to = floatFieldType
        name = "integerToFloatConverter"
        localizedNameGetter = Localization.intToFloat
    }

    override fun getNewValue(value: Any): Float {
        // Large Ints can lose precision: 16777217 becomes 16777216.0f, because a Float holds only
        // 24 significant bits.
        return (value as Int).toFloat()
    }
}
