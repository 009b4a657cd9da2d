package jetbrains.youtrack.api.slack;

/**
 * The Slack integration service registered in the user service (bean "slackApplicationService").
 */
public interface SlackApplicationService {
  /**
   * Its URL; null when no such service is registered.
   */
  String getUrl();
}
