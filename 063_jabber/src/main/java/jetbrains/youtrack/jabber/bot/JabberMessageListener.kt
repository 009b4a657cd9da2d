/*
 * Receives incoming Jabber chat messages, resolves the sender to exactly one user and hands the
 * trimmed text to the first injected processor, in ordinal order, that accepts it.
 * onMessageReceived strips the resource from the sender address and ignores the system account. It
 * replies with a notice when the bot is disabled or when the address matches no user or several
 * users. Otherwise it runs processMessage under a temporary server principal for that user and
 * unsets it afterwards. onMessageSent records each notified issue in the user's bot state, and the
 * companion holds the timing limits and the help text used elsewhere.
 */
package jetbrains.youtrack.jabber.bot

import java.util.concurrent.TimeUnit

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.plugins.IPlainTextUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.JabberMessageSendListener
import jetbrains.youtrack.api.notifications.YoutrackJabberService
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.jabber.bot.processors.IMessageProcessor
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take

import mu.KLogging

import org.jivesoftware.smack.packet.Message
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("jabberListener")
class JabberMessageListener : JabberMessageSendListener {
    @Autowired
    lateinit var processors: List<IMessageProcessor>

    @Autowired
    lateinit var plainTextUtil: IPlainTextUtil

    /**
     * Looked up from the ServiceLocator on every access instead of being injected like the other
     * fields.
     */
    val jabberService: YoutrackJabberService
        get() = ServiceLocator.getBean("jabberService") as YoutrackJabberService

    override fun onMessageSent(user: Entity, issue: Entity) {
        if (XdNotificationsConfig(notificationsConfig).enableJabberBot) {
            // Only recorded while the bot is enabled; the issue is stored on the user's
            // XdJabberBotState.
            XdJabberBotState.getState(user).lastNotificationIssue = XdIssue(issue)
        }
    }

    fun onMessageReceived(message: Message) {
        try {
            val from = message.from
            // Drops everything from the first slash on, so "name@host/phone" becomes "name@host";
            // an address without a slash is unchanged.
            val userJabberAccount = from.replaceFirst("/.*".toRegex(), "")
            logger.info { "Received jabber message from $userJabberAccount: ${message.body}" }

            val xdNotificationsConfig = XdNotificationsConfig(notificationsConfig)
            val systemJabberAccount = xdNotificationsConfig.jabberLogin
            val jabberServiceName = xdNotificationsConfig.jabberServiceName
            // The system account matches case-insensitively either as the bare login or as
            // login@service when a non-blank service name is set; for example, login "bot" with
            // service "host" also rejects "bot@host".
            if (userJabberAccount.equals(systemJabberAccount, ignoreCase = true) ||
                    null != jabberServiceName &&
                    !jabberServiceName.isBlank() &&
                    userJabberAccount.equals(systemJabberAccount + "@" + xdNotificationsConfig.jabberServiceName, ignoreCase = true)) {
                logger.error { "Message from $userJabberAccount ignored: it is the system jabber account (login: $systemJabberAccount, service: $jabberServiceName)" }
                return
            }
            if (!xdNotificationsConfig.enableJabberBot) {
                //bot is disabled
                jabberService.send(userJabberAccount, localizer.localizedMsg("JabberMessageListener.Jabber_Bot_is_disabled_If_you_want_to_use_it_go_to_settings_and_check_Enable_Jabber_Bot_Alternatively_ask_your_administrator_to_do_it_if_you_don_t_have_the_required_permissions"))
                return
            }

            //check that only one user is associated with jabber account
            val usersWithDesiredJabberAccount = XdUser.query(XdUser::jabberAccountName eq userJabberAccount).take(2)
            if (usersWithDesiredJabberAccount.isEmpty()) {
                jabberService.send(userJabberAccount, localizer.localizedMsg("JabberMessageListener.Cannot_apply_command_Cannot_find_user_with_that_jabber_account", userJabberAccount))
                return
            }
            if (usersWithDesiredJabberAccount.size() >= 2) {
                jabberService.send(userJabberAccount, localizer.localizedMsg("JabberMessageListener.Cannot_apply_command_We_found_more_than_one_user_with_the_same_jabber_ID", userJabberAccount) + "<br/>" + localizer.localizedMsg("JabberMessageListener."))

                return
            }

            val user = usersWithDesiredJabberAccount.first()
            // Processors run with this user as principal; the finally block unsets it even when
            // processing throws.
            try {
                principalManager.setTemporaryServerPrincipal(user.entity)
                processMessage(message.body)
            }
            finally {
                principalManager.unsetTemporaryServerPrincipal()
            }

        }
        catch(ex: Throwable) {
            // Every Throwable is logged and swallowed, so the caller of onMessageReceived never
            // sees an exception.
            logger.error(ex) { "Error processing jabber message" }
        }

    }

    /**
     * A null body does nothing; trimming drops spaces and control characters, and an empty result
     * is still offered to the processors.
     */
    private fun processMessage(message: String?) {
        val trimmedMessage = message?.trim { it <= ' ' }

        if (trimmedMessage != null) {
            // Sorted on every call; the search stops at the first processor whose tryProcess
            // returns true.
            val sortedProcessors = processors.sortedBy { it.ordinal }

            // the first processor that accepts the message handles it
            sortedProcessors.firstOrNull { processor ->
                try {
                    return@firstOrNull processor.tryProcess(trimmedMessage)
                }
                catch (e: Throwable) {
                    // A throwing processor triggers an error reply to the user and counts as
                    // false, so the next processor still gets the message.
                    val s = localizer.localizedMsg("JabberMessageListener.Got_an_exception_processing_your_request")
                    sendMessageToUser(s)
                    logger.error(e) { "Error in jabber message processor" }
                    return@firstOrNull false
                }
            }
        }
    }


    fun commandToString(command: ICommand): String {
        val commandExecutor = command.commandExecutor
        // Renders the executor's presentation through plainTextUtil to get plain text for a chat
        // reply.
        return plainTextUtil.toPlainText(commandExecutor.getPresentation(), false)
    }


    fun sendMessageToUser(message: String) {
        // The recipient is the Jabber account stored on currentUser's record, not the raw sender
        // address of the incoming message.
        val userId = currentUser.get()
        val user = XdUser(userId)
        val account = user.jabberAccountName

        jabberService.send(account, message)
    }

    companion object : KLogging() {
        /**
         * In milliseconds, these are 1000, 300000, 1000 and 10000.
         */
        val MAX_NEAR_NOTIFICATION_INTERVAL = TimeUnit.SECONDS.toMillis(1) //1 second
        val MAX_TIME_AFTER_LAST_NOTIFICATION = TimeUnit.MINUTES.toMillis(5) //5 minutes
        val MIN_TIME_AFTER_LAST_NOTIFICATION = TimeUnit.SECONDS.toMillis(1) //1 second
        val MIN_TIME_TO_IGNORE_ISSUE_ID_CHANGE = TimeUnit.SECONDS.toMillis(10) //10 seconds
        val MAX_SUGGESTIONS = 10

        /**
         * Built on each access from the localized help command prefixed with "/" and the short
         * form "/?".
         */
        val helpMessage: String
            get() = localizer.localizedMsg("JabberMessageListener.To_view_help_type",
                    "/" + localizer.localizedMsg("jetbrains.youtrack.jabberbot.help"),
                    "/?")
    }
}
