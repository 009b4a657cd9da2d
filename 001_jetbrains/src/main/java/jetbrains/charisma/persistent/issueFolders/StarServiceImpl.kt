/*
 * Treats a user's star as an issue tag whose name is the localized "Folders.Star" message in the
 * server locale. Finding and creating a star both look up that name. The Entity overloads convert
 * to the Xd types, delegate, and unwrap the result, so both APIs share the same rules.
 */
package jetbrains.charisma.persistent.issueFolders

import java.util.Locale

import jetbrains.charisma.smartui.watchFolder.StarService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

import jetbrains.youtrack.api.l10n.localizer

@Service("starService")
open class StarServiceImpl : XdStarService, StarService {

    /**
     * Message key for the star name. Finding, creating and checking use the server-locale text of
     * this key, and getStarNameInLocale uses it for display.
     */
    private val startNameId = "Folders.Star"

    override fun findStar(user: XdUser): XdIssueTag? {
        return XdIssueTag.find(user, getStarName())
    }

    override fun findOrCreateStar(user: XdUser): XdIssueTag? {
        return XdIssueTag.findOrCreate(user, getStarName())
    }

    override fun getStarNameInLocale(locale: Locale): String {
        return localizer.getMsgInLocale(startNameId, locale)
    }

    /**
     * A tag counts as the star only if its name equals the server-locale text. A tag named with
     * the text of another locale is not a star.
     */
    override fun isStar(tag: XdIssueTag): Boolean {
        return tag.name == getStarName()
    }

    override fun getStarName(): String = localizer.localizedMsgInServerLocale(startNameId)

    override fun findStar(user: Entity): Entity? = findStar(user.toXd<XdUser>())?.entity

    override fun findOrCreateStar(user: Entity): Entity? = findOrCreateStar(user.toXd<XdUser>())?.entity

    override fun isStar(tag: Entity): Boolean = isStar(tag.toXd<XdIssueTag>())

}
