/*
 * Handles two POST requests under /comment that attach files to a comment or comment draft of an
 * issue. One takes multipart uploads and the other a base64 JSON body. Both first require a
 * logged-in user and attach permission on the issue. They then resolve the target comment, falling
 * back to the current user's draft for that issue when the id resolves to no entity. Attachments
 * are added through the BaseComment persistent class, and the transient session is flushed before
 * the response is built.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.rest.Base64String;
import jetbrains.charisma.rest.CanAttachSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

@Path("/comment")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class CommentResource implements Resource {

  public CommentResource() {
  }

  @Path("/{issue}/{commentDraft}/attachment")
  @POST
  public Response post_IssueCommentDraftAttachment(@Transformer("issueById") @PathParam("issue") Entity issue, @Transformer("commentOrDraftById") @PathParam("commentDraft") Entity commentDraft, @QueryParam("group") String group, @QueryParam("groupIds") String groupIds, @QueryParam("userIds") String userIds, @QueryParam("name") String name) {
    IsLoggedInSecurityConstraint.check();
    CanAttachSecurityConstraint.check(issue, null, null);

    // With no uploaded files, no draft is looked up, nothing is attached, and the reply is 204 No
    // Content.
    if (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isNotEmpty()) {
      Entity issueAttachment = null;
      Entity comment = commentDraft;
      // A commentDraft id that transforms to no entity means the current user's draft for this
      // issue is used instead. The base64 endpoint below does the same.
      if (EntityOperations.equals(comment, null)) {
        comment = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getCommentDraft(issue, true, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      }
      // Each uploaded file becomes its own attachment, configured with the same name, group,
      // groupIds and userIds query values. Only the last attachment created stays in
      // issueAttachment and is passed to the response.
      for (DiskFileItem it : Sequence.fromIterable(FileUploadRequestProcessor.getFileItems())) {
        issueAttachment = RestUtil.setupAttachmentProperties(IssueAttachmentImpl.constructor(it), issue, name, group, groupIds, userIds, null);
        ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).addAttachment(issueAttachment, comment);
      }

      // The flush writes the added attachments out of the transient session before the response is
      // made from them.
      DnqUtils.getCurrentTransientSession().flush();
      return RestUtil.responseOnAttachIssue(issueAttachment);
    }

    return Response.noContent().build();
  }

  @Path("/{issue}/{commentDraft}/base64img")
  @POST
  @Consumes({"application/json"})
  public Response post_IssueCommentDraftBase64img(@Transformer("issueById") @PathParam("issue") Entity issue, @Transformer("commentOrDraftById") @PathParam("commentDraft") Entity commentDraft, Base64String data) {
    IsLoggedInSecurityConstraint.check();
    CanAttachSecurityConstraint.check(issue, null, null);

    // Unlike the upload endpoint there is no empty check: exactly one attachment is built from the
    // JSON body and added to the comment.
    Entity issueAttachment = null;
    Entity comment = commentDraft;
    if (EntityOperations.equals(comment, null)) {
      comment = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getCommentDraft(issue, true, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
    issueAttachment = RestUtil.attachmentFromBase64(data, issue);
    ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).addAttachment(issueAttachment, comment);

    DnqUtils.getCurrentTransientSession().flush();
    return RestUtil.responseOnAttachIssue(issueAttachment);
  }
}
