/*
 * Collects per-issue state for one context: messages, selected transitions, context data, move
 * commands, new-draft marks and uploaded file items. Each per-issue map grows by appending through
 * one shared helper. reset builds a fresh context that keeps either the current or the earlier
 * messages, and getMessagesOld merges the two sets. The companion's value gives the provider's
 * current context and requires it to be a GapContext.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.context.ContextData
import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.context.ReorderData
import jetbrains.charisma.context.StatefulContext
import jetbrains.exodus.entitystore.Entity
import org.apache.commons.fileupload.FileItem

class GapContext(private val messagesOld: Map<Entity, List<String>> = linkedMapOf(), var singleIssue: Entity? = null) : StatefulContext {
    override val messages: MutableMap<Entity, MutableList<String>> = linkedMapOf()
    private val mutableTransitions = hashMapOf<Entity, MutableList<String>>()
    override val data: MutableMap<Entity, MutableList<ContextData>> = linkedMapOf()
    private val moveCommands = linkedMapOf<Entity, MutableList<String>>()
    private val newDrafts = hashSetOf<Entity>()
    private val fileItems = hashSetOf<FileItem>()

    /**
     * Creates the list for a key on first use, so any list present in these maps holds at least
     * one entry.
     */
    private fun <T> set(map: MutableMap<Entity, MutableList<T>>, key: Entity, data: T) {
        map.getOrPut(key, { arrayListOf() }).add(data)
    }

    // Messages of the previous context are carried over when nothing new was added
    override fun reset(): GapContext {
        // Only messages and singleIssue carry over; transitions, data, move commands, draft marks
        // and file items start empty.
        return GapContext(if (messages.isEmpty()) messagesOld else messages, singleIssue)
    }

    override fun addMessage(message: String, issue: Entity) {
        set(messages, issue, message)
    }

    override fun addSelectedTransition(transition: String, issue: Entity) {
        set(mutableTransitions, issue, transition)
    }

    @Deprecated("Use SSE instead")
    fun getMessagesOld(issue: Entity): List<String> = messages[issue].let { current ->
        messagesOld[issue].let { old ->
            if (current != null) {
                if (old != null) {
                    // Current messages come before older ones; for example, current ["b"] and old
                    // ["a"] give ["b", "a"].
                    current + old
                } else current
            } else old ?: listOf()
        }
    }

    fun getTransitions(issue: Entity): List<String> = mutableTransitions[issue] ?: emptyList()

    override fun addData(key: Entity, value: ContextData) {
        set(data, key, value)
    }

    fun addReorderEvent(key: Entity, leading: Entity?, moved: Entity) {
        // When there is no leading entity, a null id is recorded for it.
        addData(key, ReorderData(leading?.id, moved.id))
    }

    fun addMoveCommand(moved: Entity, command: String) {
        set(moveCommands, moved, command)
    }

    fun getMoveCommand(issue: Entity): String {
        val commands = moveCommands[issue]
        // Only the latest command for the issue counts, and an issue with no commands yields "".
        return commands?.last() ?: ""
    }

    override fun isNewDraft(issue: Entity?) = issue in newDrafts

    fun setNewDraft(issue: Entity) {
        newDrafts.add(issue)
    }

    fun addFileItem(fileItem: FileItem) {
        fileItems.add(fileItem)
    }

    companion object {
        /**
         * Throws IllegalStateException when the provider's context is null or is another kind of
         * context.
         */
        val value: GapContext
            get() = ContextProvider.getContext() as? GapContext ?: throw IllegalStateException()
    }
}
