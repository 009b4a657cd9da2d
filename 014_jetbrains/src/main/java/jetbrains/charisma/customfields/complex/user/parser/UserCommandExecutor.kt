/*
 * Collects users for a command on a field and acts only when that field is the star field. The
 * public constructor seeds one user and addUser appends more before execute runs. Any command type
 * except unstar or remove counts as starring, and then each distinct user watches the issue. For
 * unstar or remove, each user's star tag is removed from the issues returned by
 * getDuplicatesWithTag.
 */
package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.keyword.predefinedFieldStar
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import webr.framework.function.HtmlStringUtil

class UserCommandExecutor : ICommandExecutor {
    /**
     * The list may hold duplicates; every reader goes through distinct().
     */
    val users: MutableList<XdUser> = ArrayList()

    private val field: IField

    val matchedUsers: String
        get() {
            // This builds a space-separated list in which the current user is shown by the
            // localized "me" text. For example, users [A, me, A] give "A" followed by the "me"
            // text.
            val result = StringBuilder()
            var separ = false
            for (user in users.distinct()) {
                if (separ) result.append(" ") else separ = true
                result.append(
                    if (user == currentUser.get().toXd<XdUser>()) singleUserFieldType.getMeInLocale() else user.fullName
                )
            }
            return result.toString()
        }

    override fun getField(): IField = field
    override fun isTailCommand(): Boolean  = false

    val commandType: PredefinedCommandType?

    override fun getPresentation(): String? {
        if (this.field == predefinedFieldStar) {
            val usersList = matchedUsers
            // A null commandType falls into the star branch, just as execution does.
            return if (PredefinedCommandType.unstar != commandType && PredefinedCommandType.remove != commandType) {
                // User names are HTML-escaped before they are wrapped in the bold span.
                Localization.starIssueForUsers("<span class=\"bold\">" + HtmlStringUtil.html(usersList) + "</span>")
            } else {
                Localization.unstarIssueForUsers("<span class=\"bold\">" + HtmlStringUtil.html(usersList) + "</span>")
            }
        }
        // Fields other than the star field have no presentation.
        return null
    }

    override fun getDebugDescription(): String = matchedUsers

    /**
     * It is private so that the only public way to build an executor supplies at least one user.
     */
    private constructor(field: IField, commandType: PredefinedCommandType?) {
        this.field = field
        this.commandType = commandType
    }

    constructor(field: IField, commandType: PredefinedCommandType?, user: XdUser) : this(field, commandType) {
        addUser(user)
    }

    fun addUser(user: XdUser) {
        users.add(user)
    }

    override fun execute(issue: Entity) {
        // For any other field execute does nothing.
        if (field == predefinedFieldStar) {
            executeStarring(issue.toXd())
        }
    }

    private fun executeStarring(it: XdIssue) {
        //if command type is null - just apply without any questions
        if (PredefinedCommandType.unstar != commandType && PredefinedCommandType.remove != commandType) {
            executeStarChange(it, true)
        } else {
            executeStarChange(it, false)
        }
    }

    private fun executeStarChange(issue: XdIssue, add: Boolean) {
        if (add) {
            for (user in users.distinct()) {
                issue.watch(user)
            }
        } else {
            for (user in users.distinct()) {
                // Users without a star tag are skipped.
                val star = starService.findStar(user)
                if (star != null) {
                    for (dup in issue.getDuplicatesWithTag(star).asIterable()) {
                        star.untagIssue(dup)
                    }
                }

            }
        }
    }
}
