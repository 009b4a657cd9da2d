/*
 * Defaults predefined field values to give no heavy-request message for any filter group.
 */
package jetbrains.charisma.parser.filter

import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue
import jetbrains.youtrack.api.parser.IField

interface AbstractPredefinedFieldValue : PredefinedFieldValue {
    override fun getHeavyRequestMessage(filterGroup: IField?): String? {
        return null
    }
}
