/*
 * Counts distinct users of the IDE plugin by checking each response's request for the plugin
 * User-Agent, looking up the current user, and remembering that user's login in an in-memory set.
 * The statistics counter is incremented only when a login is added for the first time.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

@PreMatching
public class IdePluginTracker implements ContainerResponseFilter {
  private StatisticsFeatureDescription feature = new StatisticsFeatureDescription("ide", "intellij-plugins-active");
  /**
   * Logins already counted by this filter instance. Nothing removes entries, so each login
   * increments the counter at most once while this instance lives.
   */
  private CopyOnWriteArraySet<String> users = new CopyOnWriteArraySet<String>();

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) throws IOException {
    String value = requestContext.getHeaderString("User-Agent");
    if ("YouTrack IDE Plugin".equals(value)) {
      Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      // The increment runs only when add returns true. A repeat login makes add return false, and
      // a null user never reaches add.
      if (!(EntityOperations.equals(user, null)) && this.users.add(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"))) {
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(feature);
      }
    }
  }
}
