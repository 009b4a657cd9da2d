package jetbrains.youtrack.jabber.bot.processors

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.commands.rest.commandService
import jetbrains.youtrack.jabber.bot.JabberMessageListener
import jetbrains.youtrack.jabber.bot.LastNotificationIssueMessageSplitter
import jetbrains.youtrack.jabber.bot.XdJabberBotState
import jetbrains.youtrack.persistent.XdIssue

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * A message that no other processor takes (no fixed command, no search) is a command: it is applied to the issue of
 * the user's last Jabber notification (LastNotificationIssueMessageSplitter), and the bot answers with the commands
 * applied, or with why none was.
 */
@Service
class CommandMessageProcessor : IMessageProcessor {
    @Autowired
    lateinit var messageListener: JabberMessageListener

    val splitter = LastNotificationIssueMessageSplitter()

    override fun getOrdinal(): Int = 4

    override fun tryProcess(message: String): Boolean {
        val issuesAndCommand = splitter.splitMessage(message, XdJabberBotState.getState(currentUser.get()))
        val errorMessage = issuesAndCommand.errorMessage
        if (errorMessage != null) {
            messageListener.sendMessageToUser(errorMessage)
            return true
        }
        val applied = issuesAndCommand.issues.map { issue ->
            val commandList = commandService.execute(issue, issuesAndCommand.command!!)
            XdIssue(issue).idReadable + ": " + commandList.commands.joinToString(", ") { messageListener.commandToString(it) }
        }
        messageListener.sendMessageToUser(applied.joinToString("<br/>"))
        return true
    }
}
