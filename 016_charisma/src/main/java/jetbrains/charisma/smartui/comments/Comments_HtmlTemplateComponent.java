/*
 * Renders the comment thread of an issue and keeps one CommentContent child component per comment.
 * Both renderTemplate and doBuildComponentTree walk getAccessibleCommentsSorted(true, issue) and
 * go through content. content reuses an old child of the same name or creates one, then registers
 * it under a name derived from the comment. That shared name lets refreshCommentsWithAttachment
 * find the child for one comment and refresh only that child. The header (the author's visible
 * name and the creation date in the user's time zone and locale) is written here. The comment body
 * comes from the child.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The comments of an issue the user may read, the oldest first: each with its author and date
 * and its content (a CommentContent child, with the controls to edit or delete it unless
 * "printView"). The comment the page answers ("replyTo") is marked. Parameters: "issue";
 * "printView"; "scrollable"; "replyTo"; "allowRegularUiUpdate"; "attachmentActions",
 * "attachmentDeleted", "attachmentUpdated" (for the attachments of the comments).
 */
public class Comments_HtmlTemplateComponent extends TemplateComponent {
  public Comments_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public Comments_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public Comments_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public Comments_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public Comments_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "Comments", params);
  }

  public Comments_HtmlTemplateComponent() {
    super(null, null, "Comments");
  }
  /**
   * Sets both flags to false when they are missing, so the Boolean unboxing in content and
   * renderTemplate cannot fail on an omitted parameter.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("printView") == null) {
      getTemplateParameters().put("printView", false);
    }
    if (getTemplateParameters().get("scrollable") == null) {
      getTemplateParameters().put("scrollable", false);
    }
  }

  /**
   * The child name is built from the comment with the prefix "cc". content and
   * refreshCommentsWithAttachment must both use this method for the lookup to find the child.
   */
  private static String childName(Entity comment) {
    return ParameterUtil.getParameterString("cc", new Object[]{comment});
  }

  /**
   * Renders again the comment that holds the attachment (e.g. after it was changed).
   */
  public void refreshCommentsWithAttachment(Entity attachment) {
    // A null attachment, or one that is not linked to a comment, does nothing.
    if (attachment == null) {
      return;
    }
    Entity comment = AssociationSemantics.getToOne(attachment, "comment");
    if (EntityOperations.equals(comment, null)) {
      return;
    }
    // Only a child already built for that comment is refreshed. If there is no child under that
    // name, no response is queued.
    TemplateComponent child = TemplateComponent.getChildrenTemplateComponents(this).get(childName(comment));
    if (child != null) {
      Widget.addCommandResponseSafe(child, HtmlTemplate.refresh(child));
    }
  }

  /**
   * A missing creation time gives an empty string. Otherwise the instant is converted to the time
   * zone of the current user's profile and printed with the "humanDateTime" formatter in the
   * localizer's locale.
   */
  private static String date(Long millis) {
    return millis == null ? "" : DateTimeOperations.print(DateTimeOperations.convert(millis, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }

  private TemplateComponent content(Entity comment, TBuilderContext builderContext) {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("comment", comment);
    // The child shows its edit and delete controls only outside print view.
    params.put("show", !(Boolean) getTemplateParameters().get("printView"));
    String name = childName(comment);
    // Reusing the previous child keeps the same component object across renders; only its
    // parameters are replaced.
    TemplateComponent child = builderContext.getOldChildTemplateComponent(name);
    if (child == null) {
      child = new CommentContent_HtmlTemplateComponent(this, name, params);
    } else {
      child.setTemplateParameters(params);
    }
    // The name, the call parameter and the registration are set on both paths, so childName can
    // find the child afterwards.
    child.setRefName(name);
    child.setCallParam(comment);
    addChildTemplateComponent(name, child);
    return child;
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("comments")});
    setRefreshElementId(elementId);
    // When tryRenderHidden reports that it wrote the output, the comments are not rendered.
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    Entity issue = (Entity) getTemplateParameters().get("issue");
    Entity replyTo = (Entity) getTemplateParameters().get("replyTo");
    builderContext.appendIndent();
    builderContext.append("<div class=\"comments");
    if ((Boolean) getTemplateParameters().get("scrollable")) {
      builderContext.append(" comments_scrollable");
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("comments")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // This is the same call as in doBuildComponentTree, so both passes see the same comments and
    // register the same children.
    for (Entity comment : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCommentsSorted(true, issue)) {
      Entity author = AssociationSemantics.getToOne(comment, "author");
      builderContext.appendIndent();
      builderContext.append("<div class=\"comment");
      // A null replyTo matches no comment, so no comment is marked.
      if (EntityOperations.equals(comment, replyTo)) {
        builderContext.append(" comment_reply-to");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"comment__header\"><span class=\"comment__author\">");
      // A comment with no author gets an empty name.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(author, null) ? "" : ((UserImpl) DnqUtils.getPersistentClassInstance(author, "User")).getVisibleName(author)));
      builderContext.append("</span> <span class=\"comment__date\">");
      builderContext.append(HtmlStringUtil.html(date((Long) PrimitiveAssociationSemantics.get(comment, "created", Long.class, null))));
      builderContext.append("</span></div>");
      builderContext.appendNewLine();
      // content registers the child before it is built, so a later refreshCommentsWithAttachment
      // can find it among this component's children.
      TemplateComponent.buildTemplateComponent(content(comment, builderContext), builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing HTML. It has to cover the same comments as
   * renderTemplate so that the children match.
   */
  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    for (Entity comment : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCommentsSorted(true, issue)) {
      TemplateComponent.buildComponentTree(content(comment, builderContext), builderContext);
    }
  }
}
