/*
 * Declares an internal global feature flag for text custom fields. It is off by default and cannot
 * be switched off once on. TextFieldType reads it to decide whether to hide itself.
 */
package jetbrains.charisma.customfields.simple.text

import jetbrains.charisma.maintenance.featureFlags.base.SimpleGlobalFeatureFlag
import org.springframework.stereotype.Component

@Component("textFieldsFeatureFlag")
class TextFieldFeatureFlag: SimpleGlobalFeatureFlag(
    "jetbrains.youtrack.textFields",
    defaultValue = false
) {
    override fun getDisplayedName(): String {
        return "Text custom fields"
    }

    override fun canBeSwitchedOff(): Boolean = false

    override fun isInternal() = true
}
