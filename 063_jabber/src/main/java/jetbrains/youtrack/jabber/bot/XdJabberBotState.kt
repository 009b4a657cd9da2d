package jetbrains.youtrack.jabber.bot

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp

/**
 * What the Jabber bot remembers of a user: the issue of the last Jabber notification sent to the
 * user and when it was sent, so that a command typed without an issue id applies to that issue.
 * The state goes away with its user; the issue link is cleared when the issue is deleted.
 */
class XdJabberBotState(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdJabberBotState>("JabberBotState", LegacyStoreContainer) {

        /**
         * The state of the user, created on first use.
         */
        fun getState(user: Entity): XdJabberBotState {
            val xdUser = XdUser(user)
            return findOrNew(query(XdJabberBotState::user eq xdUser)) {
                this.user = xdUser
            }
        }
    }

    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    private var lastIssue: XdIssue? by xdLink0_1(XdIssue, dbPropertyName = "lastNotificationIssue", onTargetDelete = OnDeletePolicy.CLEAR)

    private var lastNotificationTime by xdNullableLongProp()

    /**
     * True when the last notified issue replaced another one that had been notified less than
     * MAX_NEAR_NOTIFICATION_INTERVAL before, i.e. notifications on several issues came in a burst
     * and the user may not yet have seen which issue is the last one.
     */
    var issuesCameWithoutDelay by xdBooleanProp()
        private set

    /**
     * Setting it records the notification time too.
     */
    var lastNotificationIssue: XdIssue?
        get() = lastIssue
        set(value) {
            val now = System.currentTimeMillis()
            val previousTime = lastNotificationTime
            issuesCameWithoutDelay = lastIssue != null && value != lastIssue &&
                    previousTime != null && now - previousTime < JabberMessageListener.MAX_NEAR_NOTIFICATION_INTERVAL
            lastIssue = value
            lastNotificationTime = if (value == null) null else now
        }

    /**
     * The last notified issue and the time it was notified (both null when there is none).
     */
    val lastNotificationIssueWithTime: Pair<XdIssue?, Long?>
        get() {
            val issue = lastIssue
            return if (issue == null) Pair(null, null) else Pair(issue, lastNotificationTime)
        }
}
