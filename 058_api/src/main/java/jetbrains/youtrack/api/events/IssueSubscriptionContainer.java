package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

/**
 * Keeps the clients subscribed to the live changes of issues (bean "issueListenerContainer").
 */
public interface IssueSubscriptionContainer {
  /**
   * A ticket with which the user's client subscribes to the issue's event stream.
   */
  String createEventSourceTicket(Entity issue, Entity user);
}
