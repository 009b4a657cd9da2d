/*
 * REST endpoint that lists, for one issue, where its commits may be looked up in Upsource. It
 * builds (project, issue id) pairs from the issue's project trace plus its current project. It
 * maps each project to its Ring project and walks that project's resources. It keeps only
 * resources of enabled Upsource services, emitting one Triplet of service home URL, resource key
 * and issue id per match.
 */
package jetbrains.youtrack.upsource.tmprest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.security.Project;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingAPI;
import jetbrains.youtrack.core.issue.IssueKeyImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.upsource.changes.UpsourceServerImpl;

@Path("/upsourceTriplets")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class UpsourceTripletsResource implements Resource {
  @GET
  @Path("/{issue}")
  @Consumes("application/json")
  @Produces("application/json")
  public List<Triplet> get_Issue(@Transformer(value = "issueById") @PathParam(value = "issue") final Entity issue) {
    // The login check runs before the per-issue READ check, and both run before any data is read,
    // so a failing check ends the request with nothing gathered.
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);

    // Each projectTrace entity gives its project and its own id; the issue's current project and
    // current id are added as one more pair, so keys the issue had in other projects are also
    // searched.
    Iterable<Tuples._2<Entity, String>> issueKeys = Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(issue, "projectTrace"))).select(new ISelector<Entity, Tuples._2<Entity, String>>() {
      public Tuples._2<Entity, String> select(Entity it) {
        return MultiTuple.<Entity,String>from(((Entity) AssociationSemantics.getToOne(it, "project")), ((String) ((IssueKeyImpl) DnqUtils.getPersistentClassInstance(it, "IssueKey")).getId(it)));
      }
    }).union(Sequence.fromIterable(Sequence.<Tuples._2<Entity, String>>singleton(MultiTuple.<Entity,String>from(((Entity) AssociationSemantics.getToOne(issue, "project")), ((String) ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue))))));
    final IListSequence sequence = ListSequence.fromList(new ArrayList<Triplet>());
    final HashSet<String> disabledServiceIds = new HashSet<String>();
    // The disabled set is built once, before the loop, from every UpsourceServer whose enabled
    // property is not TRUE, so each resource needs only a set lookup.
    Sequence.fromIterable(QueryOperations.<Entity>query(null, "UpsourceServer", new UnaryNot(new PropertyEqual("enabled", Boolean.TRUE)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        disabledServiceIds.add(PrimitiveAssociationSemantics.get(it, "serviceId", String.class, null));
      }
    });
    for (Tuples._2<Entity, String> ik : issueKeys) {
      String projectRingId = UpsourceServerImpl.getProjectRingId(ik._0());
      // A project without a Ring id, or whose id finds no Ring project, contributes no triplets
      // and is skipped silently.
      if (projectRingId == null) {
        continue;
      }
      Project ringProject = (Project) ((RingAPI) ServiceLocator.getBean("ringApi")).getProjectDAO().get(projectRingId);
      if (ringProject == null) {
        continue;
      }
      for (jetbrains.jetpass.api.security.Resource r : ringProject.getResources()) {
        Service service = r.getService();
        // Only an exact application name match counts. For example, if a Ring project has two
        // Upsource resources and one belongs to a disabled server, the key gives one triplet.
        if (service.getApplicationName().equals("Upsource") && !(disabledServiceIds.contains(service.getId()))) {
          ListSequence.fromList((List<Triplet>) sequence).addElement(new Triplet(service.getHomeUrl(), r.getKey(), ik._1()));
        }
      }
    }
    // Returns an empty list when no key reaches an enabled Upsource resource.
    return (List<Triplet>) sequence;
  }
}
