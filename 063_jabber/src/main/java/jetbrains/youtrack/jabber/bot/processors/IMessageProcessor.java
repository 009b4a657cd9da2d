package jetbrains.youtrack.jabber.bot.processors;

/**
 * Handles a Jabber message sent to the bot. The bot tries its processors in ascending ordinal
 * order and stops at the first one that takes the message.
 */
public interface IMessageProcessor {
  int getOrdinal();

  /**
   * Handles the (trimmed) message and returns true, or returns false to leave it to the next
   * processor.
   */
  boolean tryProcess(String message);
}
