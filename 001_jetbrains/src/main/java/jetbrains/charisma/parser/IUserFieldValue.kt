/*
 * Field value holding an XdUser that also exposes the isFullNameStartNode flag.
 */
package jetbrains.charisma.parser

import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdUser

interface IUserFieldValue : IFieldValue<XdUser> {
  val isFullNameStartNode: Boolean
}
