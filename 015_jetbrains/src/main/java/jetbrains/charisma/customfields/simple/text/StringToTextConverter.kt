/*
 * Registers a Spring converter from string custom fields to text custom fields. After
 * construction, init fills in the source type, target type, name and localized name. Values are
 * then passed through unchanged.
 */
package jetbrains.charisma.customfields.simple.text

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.charisma.customfields.simple.common.stringFieldType
import jetbrains.charisma.customfields.simple.common.textFieldType
import org.springframework.stereotype.Component

@Component("stringToTextConverter")
class StringToTextConverter : SimpleTypeConverter() {

    @PostConstruct
    fun init() {
        from = stringFieldType
        to = textFieldType
        name = "stringToTextConverter"
        localizedNameGetter = Localization.stringToText
    }

    /**
     * Returns the same object with no conversion, so the stored text equals the original string.
     */
    override fun getNewValue(value: Any): Any? = value
}
