/*
 * Wraps a nullable float and its display text as a simple issue field value, replacing a null
 * value with 0 and a null or empty text with "0". It also serves as a factory that pairs its value
 * with a field category to build a float command executor.
 */
package jetbrains.charisma.customfields.simple.floatType

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.simple.common.persistence.SimpleIssueFieldValue
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField

/**
 * Example: FloatFieldValue(null, "", d) holds 0f shown as "0". A non-null value with a null text
 * still shows "0", because the text is not derived from the value.
 */
class FloatFieldValue(value: Float?, presentation: String?, description: String) : SimpleIssueFieldValue<Float>((value ?: 0f)!!,
        if (presentation.isNullOrEmpty()) "0" else presentation!!, description, 0), ICommandExecutorFactory {
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, category: IField?, ctx: IContext): ICommandExecutor? {
        // A null category yields no executor. Any other category must be a CategorizedCustomField,
        // or the cast below throws ClassCastException.
        if (category == null) {
            return null
        }
        return FloatCommandExecutor(category as CategorizedCustomField,
                fieldValue)
    }
}
