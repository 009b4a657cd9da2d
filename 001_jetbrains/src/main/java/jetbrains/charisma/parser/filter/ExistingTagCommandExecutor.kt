/*
 * Applies a parsed tag command to one issue, adding or removing the tag held in the TagFieldValue,
 * and builds the localized HTML text that describes the command. The same commandType drives both
 * execute and getPresentation.
 */
package jetbrains.charisma.parser.filter

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil

class ExistingTagCommandExecutor(
    private val commandType: PredefinedCommandType?,
    private val value: TagFieldValue
) : ICommandExecutor {
    override fun getField(): IField? {
        return null
    }

    override fun execute(it: Entity) {
        val issue = it.toXd<XdIssue>()
        // A null command type counts as add, so a bare tag attaches it; any other non-add type
        // removes it.
        if (commandType == null || commandType == PredefinedCommandType.add) {
            issue.tags.add(value.fieldValue!!)
        } else {
            issue.tags.remove(value.fieldValue!!)
        }
    }

    override fun isTailCommand(): Boolean {
        return false
    }

    override fun getDebugDescription(): String {
        return value.name
    }

    override fun getPresentation(): String {
        // The tag name is HTML-escaped before being wrapped in bold, so markup characters show as
        // text.
        val d = "<span class=\"bold\">" + HtmlStringUtil.html(debugDescription) + "</span>"
        return if (commandType == PredefinedCommandType.remove) localizer.localizedMsg(
            "TagFieldValue.Remove_tag_{0}",
            d
        ) else localizer.localizedMsg("TagFieldValue.Add_tag_{0}", d)
    }
}
