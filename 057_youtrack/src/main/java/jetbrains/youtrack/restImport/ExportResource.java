/*
 * Serves admin-only REST export, in XML or JSON, of a project's issues and of all issue links,
 * running inside a transaction. Both endpoints first check admin read permission. Results are
 * paged with after (items to skip) and max (items to return), and max is capped by the
 * application's maxExportItems setting.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.links.persistent.LinkSourceTarget;
import jetbrains.charisma.rest.HasAdminReadSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.security.Permissions;

@Path("/export")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class ExportResource implements Resource {
  public ExportResource() {
  }

  @GET
  @Path("/{project}/issues")
  public IssuesList get_ProjectIssues(@Transformer("projectById") @PathParam("project") Entity project, @QueryParam("after") Integer after, @QueryParam("max") Integer max) {
    HasAdminReadSecurityConstraint.check();
    // Drafts and deleted issues are removed before paging, so after counts only issues that can be
    // exported.
    Iterable<Entity> result = ((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted(AssociationSemantics.getToMany(project, "issues"));
    // An after value that is null, zero or negative skips nothing.
    if (after != null && after > 0) {
      result = QueryOperations.skip(result, (int) after);
    }
    // max defaults to 10, is raised to at least 1, then capped by maxExportItems. For example,
    // max=500 with maxExportItems=100 returns 100 issues, and max=0 returns 1.
    max = Math.min((max == null ? 10 : Math.max(1, (int) max)), ((Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null)).intValue());
    result = QueryOperations.take(result, (int) max);
    return new IssuesList(result);
  }

  @GET
  @Path("/links")
  public LinksList get_Links(@QueryParam("after") Integer after, @QueryParam("max") Integer max) {
    HasAdminReadSecurityConstraint.check();
    // Links are collected from every issue in the store, not from one project.
    Iterable<LinkSourceTarget> result = IssueLinkPrototypeUtil.selectLinks(QueryOperations.queryGetAll("Issue"));
    if (after != null && after > 0) {
      result = Sequence.fromIterable(result).skip(after);
    }
    return new LinksList(Sequence.fromIterable(result).take(getMaxElementsToImport(max)));
  }

  // Applies the same rule that get_ProjectIssues computes inline; both must change together to
  // keep the two endpoints consistent.
  private int getMaxElementsToImport(Integer max) {
    return Math.min((max == null ? 10 : Math.max(1, (int) max)), ((Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null)).intValue());
  }
}
