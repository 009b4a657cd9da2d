/*
 * Serves REST requests under /issuesFolder: it lists the current user's issue folders, returns the
 * folder saved in the user's profile, returns one folder by id, and changes the saved folder. Each
 * method gets the current user from the "currentUser" service bean. The saved folder lives in the
 * profile's "filterFolder" link, so the read at /current and the POST at /setContextFolder work on
 * the same stored value. @Transactional puts each request in a transaction, and the POST also
 * flushes the transient session before it answers.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/issuesFolder")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class IssuesFolderResource implements Resource {
  public IssuesFolderResource() {
  }

  @GET
  public List<IssueFolder> get() {
    // Each folder entity from SpecialFolders.getIssueFolders is wrapped in an IssueFolder and
    // collected into a new ArrayList, so the serializer gets a concrete list. A user with no
    // folders gets an empty list.
    return ListSequence.<IssueFolder>fromListWithValues(new ArrayList<IssueFolder>(), Sequence.<Entity>fromIterable(SpecialFolders.getIssueFolders(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())).select(new ISelector<Entity, IssueFolder>() {
      @Override
      public IssueFolder select(Entity it) {
        return new IssueFolder(it);
      }
    }));
  }

  @GET
  @Path("/current")
  public IssueFolder get_Current() {
    // Both links are checked before use: the user must have a profile and the profile must have a
    // filterFolder, or the method falls through to null.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "profile"), null)) && !(EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder"), null))) {
      return new IssueFolder(AssociationSemantics.getToOne(AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder"));
    }
    return null;
  }

  @GET
  @Path("/{issueFolder}")
  @Produces("application/json")
  public IssueFolder get_IssueFolder(@Transformer("issueFolderById") @PathParam("issueFolder") Entity issueFolder) {
    IsFolderReadableSecurityConstraint.check(issueFolder);
    return new IssueFolder(issueFolder);
  }

  @POST
  @Path("/setContextFolder")
  @Produces("text/html;charset=UTF-8")
  public Response post_SetContextFolder(@QueryParam("folderId") String folderId) {
    // When the id matches no folder, folder is null. The read check is then skipped, and the null
    // is written below, which empties the profile's filterFolder link.
    Entity folder = IssueFolderUtil.findById(folderId);
    if (!(EntityOperations.equals(folder, null))) {
      IsFolderReadableSecurityConstraint.check(folder);
    }
    DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder", folder);

    // Flushing pushes the link change to the store before the OK response is built.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }
}
