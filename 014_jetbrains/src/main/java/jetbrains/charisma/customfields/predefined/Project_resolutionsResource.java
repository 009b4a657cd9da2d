/*
 * Serves a GET endpoint that lists the resolved states of the "issueState" supplied field's bundle
 * as Resolution objects, in XML or JSON, inside a transaction and only after the login check.
 */
package jetbrains.charisma.customfields.predefined;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.charisma.customfields.complex.state.StatesBundleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/project/resolutions")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class Project_resolutionsResource implements Resource {
  public Project_resolutionsResource() {
  }

  @GET
  public List<Resolution> get() {
    IsLoggedInSecurityConstraint.check();
    // The "issueState" bean is looked up twice. The first lookup wraps its bundle as a
    // StatesBundleImpl, and the second passes that same bundle to getResolved. Each resolved
    // entity becomes a Resolution added to a new ArrayList, so an empty resolved set gives an
    // empty list, not null.
    return ListSequence.fromListWithValues(new ArrayList<Resolution>(), Sequence.<Entity>fromIterable(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle(), "StatesBundle")).getResolved(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle())).select(new ISelector<Entity, Resolution>() {
      public Resolution select(Entity it) {
        return new Resolution(it);
      }
    }));
  }
}
