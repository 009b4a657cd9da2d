/*
 * Serves two POST requests under /folder that change the manual order of issues in a folder:
 * moving one issue relative to a leading issue, and resetting one issue's position. Each outcome
 * is returned as a ReorderResult carrying the folder, an HTTP-style status code and optional
 * message strings. Reordering needs a folder with custom order and UPDATE access for the current
 * user. A successful move is also recorded in the request's StatefulContext when one is present.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.context.ContextProvider;
import jetbrains.charisma.context.ReorderData;
import jetbrains.charisma.context.StatefulContext;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.HasStatefulWebrContext;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.env.ReadonlyTransactionException;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

@Path("/folder")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
@HasStatefulWebrContext
public class FolderResource implements Resource {

  public FolderResource() {
  }

  @Path("/{folder}/moveIssue")
  @POST
  public ReorderResult post_FolderMoveIssue(@Transformer("folderId") @PathParam("folder") Entity folder, @QueryParam("moved") String moved, @QueryParam("leading") String leading, @QueryParam("query") String query, @QueryParam("orderExpected") boolean orderExpected) {
    IsLoggedInSecurityConstraint.check();

    // A null or empty moved id is rejected with 500 before any folder or issue lookup.
    if (moved == null || moved.length() == 0) {
      return new ReorderResult(folder, 500, Sequence.<String>singleton("Empty moved issue id"));
    }
    // When the path gives no folder, a hidden saved query for the query text is looked up with
    // findHidden(query, true). A read-only transaction there is answered with 418 and a localized
    // message.
    if (EntityOperations.equals(folder, null)) {
      try {
        folder = SavedQueryImpl.findHidden(query, true);
      } catch (ReadonlyTransactionException e) {
        return new ReorderResult(folder, 418, Sequence.<String>singleton(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Exception.readonly_mode", new Object[]{})));
      }
    }
    // && binds tighter than ||, so the test is (folder present and custom-ordered) or not
    // orderExpected. For example, orderExpected=true on a folder without custom order gives 406.
    // With orderExpected=false the custom-order test is skipped, so a null folder is checked again
    // just below and gives 404.
    if (!(EntityOperations.equals(folder, null)) && SpecialFolders.hasCustomOrder(folder) || !orderExpected) {
      if (EntityOperations.equals(folder, null)) {
        return new ReorderResult(null, 404, null);
      }
      if (!((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder)) {
        return composeForbidden(folder);
      }
      Entity movedIssue = IssueImpl.fromId(moved);
      if (EntityOperations.equals(movedIssue, null)) {
        return new ReorderResult(folder, 500, Sequence.<String>singleton("Moved issue not found. Id: " + moved));
      }
      // fromId is called even for an empty leading id. Only a non-empty leading id that resolves
      // to nothing is an error; an empty one passes whatever fromId returned on to moveIssue.
      Entity leadingIssue = IssueImpl.fromId(leading);
      if (leading != null && leading.length() > 0 && EntityOperations.equals(leadingIssue, null)) {
        return new ReorderResult(folder, 500, Sequence.<String>singleton("Leading issue not found. Id: " + leading));
      }
      try {
        IssueFolderUtil.getOrderedIssuesProvider(folder).moveIssue(movedIssue, leadingIssue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
        // castTo yields null when there is no current context or it is not a StatefulContext, so
        // reorder data is stored only for stateful requests.
        StatefulContext context = castTo(ContextProvider.getContext(), StatefulContext.class);
        if (context != null) {
          context.addData(folder, ReorderData.create(leadingIssue, movedIssue));
        }
      } catch (ReadonlyTransactionException e) {
        return new ReorderResult(folder, 418, Sequence.<String>singleton(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Exception.readonly_mode", new Object[]{})));
      } catch (LocalizedLogicException ex) {
        return new ReorderResult(folder, 400, Sequence.<String>singleton(ex.getLocalizedMessage()));
      } catch (Exception ex) {
        return new ReorderResult(folder, 500, Sequence.<String>singleton(ex.getLocalizedMessage()));
      }
      return new ReorderResult(folder, 200, null);
    } else {
      return new ReorderResult(folder, 406, null);
    }
  }

  @Path("/{folder}/resetIssuePosition")
  @POST
  public ReorderResult post_FolderResetIssuePosition(@Transformer("folderId") @PathParam("folder") Entity folder, @QueryParam("issue") String issue) {
    IsLoggedInSecurityConstraint.check();

    // Unlike moveIssue there is no orderExpected switch. A missing folder, or one without custom
    // order, gives 406, and lacking UPDATE access gives 403 with no messages.
    if (!(EntityOperations.equals(folder, null)) && SpecialFolders.hasCustomOrder(folder)) {
      if (((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder)) {
        try {
          // Any exception from the issue lookup or the reset returns 500 with its localized
          // message. The issue id itself is not validated here.
          IssueFolderUtil.getOrderedIssuesProvider(folder).resetIssuePosition(IssueImpl.fromId(issue));
        } catch (Exception ex) {
          return new ReorderResult(folder, 500, Sequence.<String>singleton(ex.getLocalizedMessage()));
        }
        return new ReorderResult(folder, 200, null);
      } else {
        return new ReorderResult(folder, 403, null);
      }
    } else {
      return new ReorderResult(folder, 406, null);
    }
  }

  // Builds the 403 result for moveIssue with three messages: the folder name, "user" or "group",
  // and that user's login or that group's name. A WatchFolder with an update share group reports
  // the group name, defaulting to the localized all-users group name. Otherwise it reports the
  // owner's login, or "<no user>". Any other folder is cast to Project, giving for example [folder
  // name, "user", leader login].
  private ReorderResult composeForbidden(Entity folder) {
    if (DnqUtils._instanceOf(folder, "WatchFolder")) {
      Entity watchFolder = DnqUtils.cast(folder, "WatchFolder");
      Entity updatableByGroup = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getUpdateShareGroup(watchFolder);
      String updatableBy = (!(EntityOperations.equals(updatableByGroup, null)) ? (String) PrimitiveAssociationSemantics.get(updatableByGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) : (String) PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getOwner(watchFolder), "login", String.class, "<no user>"));
      return new ReorderResult(folder, 403, Sequence.<String>fromArray(new String[]{(String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()), (EntityOperations.equals(updatableByGroup, null) ? "user" : "group"), updatableBy}));
    } else {
      Entity p = DnqUtils.cast(folder, "Project");
      return new ReorderResult(folder, 403, Sequence.<String>fromArray(new String[]{(String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()), "user", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(p, "leader"), "login", String.class, "<no user>")}));
    }
  }

  // Class.isInstance is false for null, so a null input also returns null.
  private static <T> T castTo(Object o, Class<T> type) {
    return (type.isInstance(o) ? (T) o : null);
  }
}
