package jetbrains.charisma.event;

import jetbrains.charisma.links.persistent.LinkAssociationsCache;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.Event;

/**
 * The links between issues (bean "linksCategory"): events of an association that holds issue
 * links, in either direction.
 */
public class LinksEventCategory extends IssueEventCategory {
  public LinksEventCategory() {
    super("Links");
  }

  @Override
  public boolean match(Event event) {
    return event.getMemberName() != null && ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations().contains(event.getMemberName());
  }
}
