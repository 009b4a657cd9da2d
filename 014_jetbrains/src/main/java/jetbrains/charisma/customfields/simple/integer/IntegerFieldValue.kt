/*
 * Parsed integer keyword used in queries and commands. Its presentation is the number's decimal
 * string, so 42 is shown as "42".
 */
package jetbrains.charisma.customfields.simple.integer

import jetbrains.charisma.customfields.simple.common.persistence.SimpleIssueFieldValue
import jetbrains.youtrack.api.commands.ICommandExecutorFactory

open class IntegerFieldValue(value: Int, description: String) :
        SimpleIssueFieldValue<Int>(value, value.toString(), description, 0),
        ICommandExecutorFactory
