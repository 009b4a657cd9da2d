/*
 * Lets callers look up or create a user's star tag, test whether a tag is a star, and get its name
 * by default or per locale.
 */
package jetbrains.charisma.persistent.issueFolders

import java.util.Locale
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser

// Finds and creates the star tags of users
interface XdStarService {
    fun findStar(user: XdUser): XdIssueTag?

    fun findOrCreateStar(user: XdUser): XdIssueTag?

    fun isStar(tag: XdIssueTag): Boolean

    fun getStarName(): String

    fun getStarNameInLocale(locale: Locale): String
}
