/*
 * A field value named by an asterisk that stands for an open range, with a localized description.
 */
package jetbrains.charisma.keyword

import jetbrains.charisma.Localization
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue

open class OpenRangeFieldValue : BaseFieldValue<Any?>() {

    override fun getName() = "*"

    override fun getDescription(): String = Localization.openRangeDescription()
}
