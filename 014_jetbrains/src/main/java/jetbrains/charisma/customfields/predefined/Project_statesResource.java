/*
 * Serves a GET endpoint that lists every state of the "issueState" supplied field's bundle, in the
 * order given by FieldBundleImpl.getSorted, as State objects carrying a name and a resolved flag,
 * in XML or JSON, after the login check.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.State;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/project/states")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class Project_statesResource implements Resource {
  public Project_statesResource() {
  }

  @GET
  public List<State> get() {
    IsLoggedInSecurityConstraint.check();
    // The bundle is read twice through the "issueState" bean. The first read wraps it as a
    // FieldBundleImpl, and the second passes it to getSorted. Mapping keeps the sorted order, and
    // an empty bundle gives an empty list.
    return ListSequence.fromListWithValues(new ArrayList<State>(), Sequence.<Entity>fromIterable(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle(), "FieldBundle")).getSorted(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle())).select(new ISelector<Entity, State>() {
      public State select(Entity it) {
        // Both properties are read with null as the default value. So State receives whatever the
        // entity holds for name and isResolved, with no substitution of an empty name or of false.
        return new State((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null), (Boolean) PrimitiveAssociationSemantics.get(it, "isResolved", Boolean.class, null));
      }
    }));
  }
}
