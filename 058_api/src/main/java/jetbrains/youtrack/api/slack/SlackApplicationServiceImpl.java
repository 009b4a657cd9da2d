package jetbrains.youtrack.api.slack;

import jetbrains.jetpass.api.Service;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.api.ring.RingServiceDiscovery;

/**
 * Finds the Slack integration among the services registered in the user service the tracker is
 * connected to. Without that connection no service is registered for the tracker, so there is no URL.
 */
public class SlackApplicationServiceImpl implements SlackApplicationService {
  @Override
  public String getUrl() {
    if (!((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled()) {
      return null;
    }
    Service slack = ((RingServiceDiscovery) ServiceLocator.getBean("ringServiceDiscovery")).firstByType(RingServiceDiscovery.SLACK_KONNECTOR);
    return slack == null ? null : slack.getHomeUrl();
  }
}
