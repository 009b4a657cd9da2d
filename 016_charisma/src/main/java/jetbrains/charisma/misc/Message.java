/*
 * Adds a message to the current context, attached to the issue of the given container.
 */
package jetbrains.charisma.misc;

import jetbrains.charisma.context.ContextProvider;
import jetbrains.charisma.persistent.IIssueContainer;

public class Message {

    public static void show(String message, IIssueContainer container) {
        ContextProvider.getContext().addMessage(message, container.getIssue());
    }

}
