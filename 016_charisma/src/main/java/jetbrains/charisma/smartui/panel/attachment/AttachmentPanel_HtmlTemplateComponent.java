/*
 * Renders the attachment list and handles its two click events. getAttachments is the only source
 * of the list, used both when rendering and to validate a delete request. It reads the comment's
 * attachments when a comment wrapper is given, otherwise the issue's, and keeps those the user may
 * read that are not flagged removed. The delete and showAll handlers change the data or the
 * "fullList" parameter and then answer with a refresh that renders the panel again. onEnter must
 * run before rendering: renderTemplate unboxes the boolean parameters it defaults. outlineLast is
 * per-panel state, set from outside and cleared at the end of each render.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The attachments of an issue (or, with "commentWrapper", of a comment) the user may see: each a
 * link to the file, images with a thumbnail, with a button that deletes it where the user may.
 * Without "fullList" only the last few are listed, with the number of the others. Parameters:
 * "issue"; "commentWrapper"; "fullList"; "showAttachButton" (a link that opens the upload of
 * files); "cssClass"; "allowRegularUiUpdate"; "attachmentDeleted", run after a deletion.
 * The last attachment can be outlined (just added): see set$OutlineLast.
 */
public class AttachmentPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Attachments listed when not the full list is.
   */
  public static final int SHORT_LIST_SIZE = 3;
  /**
   * Width and height, in pixels, passed for the thumbnail URL of image attachments.
   */
  private static final int THUMBNAIL_SIZE = 50;

  /**
   * Kept across requests on the component until the next renderTemplate resets it to false, so an
   * outline shows on exactly one rendering.
   */
  private boolean outlineLast;

  public AttachmentPanel_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  /**
   * Without a given reference name the component is registered as "AttachmentPanel".
   */
  public AttachmentPanel_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "AttachmentPanel", params);
  }

  public AttachmentPanel_HtmlTemplateComponent() {
    super(null, null, "AttachmentPanel");
  }
  /**
   * Outlines (or stops outlining) the last attachment at the next rendering of the panel.
   */
  public static void set$OutlineLast(AttachmentPanel_HtmlTemplateComponent panel, boolean outlineLast) {
    // A null panel is ignored, so callers need not check whether the panel exists.
    if (panel != null) {
      panel.outlineLast = outlineLast;
    }
  }

  private Entity issue() {
    return (Entity) getTemplateParameters().get("issue");
  }

  private CommentWrapper commentWrapper() {
    return (CommentWrapper) getTemplateParameters().get("commentWrapper");
  }

  /**
   * renderTemplate casts "fullList" and "showAttachButton" to Boolean and unboxes them, so without
   * these defaults a missing parameter would throw NullPointerException.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("fullList") == null) {
      getTemplateParameters().put("fullList", false);
    }
    if (getTemplateParameters().get("showAttachButton") == null) {
      getTemplateParameters().put("showAttachButton", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * The attachments shown: of the comment, or of the issue; those the user may read, the oldest
   * first.
   */
  public List<Entity> getAttachments() {
    // The comment wrapper takes precedence. Only without it is "issue" read, and then it must be
    // set. In comment mode "issue" is still read later, for the attach link.
    Iterable<Entity> all = commentWrapper() != null ? commentWrapper().getAttachments() : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue(), "Issue")).getAttachments(issue());
    List<Entity> result = new ArrayList<Entity>();
    for (Entity attachment : IssueAttachmentImpl.applyPermissions(all)) {
      // A null "removed" value counts as not removed; only an explicit TRUE hides the attachment.
      if (!Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(attachment, "removed", Boolean.class, null))) {
        result.add(attachment);
      }
    }
    return result;
  }

  protected void initEventHandlers() {
    // Parameter 0 is the entity written into the p0 attribute of the delete link. The request is
    // ignored when that entity is null, is not in the list this user currently sees, or may not be
    // deleted by the user.
    addEventHandler(new TemplateEventHandler(getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity attachment = (Entity) HtmlComponentUtil.getParameter(0, Entity.class);
        if (attachment == null || !getAttachments().contains(attachment) || !IssueAttachmentImpl.checkAccess(attachment, Operation.DELETE)) {
          return;
        }
        // The attachment is removed from the same owner getAttachments reads from, comment or
        // issue.
        if (commentWrapper() != null) {
          commentWrapper().removeAttachment(attachment);
        } else {
          ((IssueImpl) DnqUtils.getPersistentClassInstance(issue(), "Issue")).removeAttachment(attachment, issue());
        }
        // The optional callback runs after the removal and before the refresh, so the caller sees
        // the reduced list.
        _FunctionTypes._void_P0_E0 deleted = (_FunctionTypes._void_P0_E0) getTemplateParameters().get("attachmentDeleted");
        if (deleted != null) {
          deleted.invoke();
        }
        Widget.addCommandResponseSafe(AttachmentPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AttachmentPanel_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("showAll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Stored in the template parameters, so the full list stays on for later renders of this
        // component as well.
        getTemplateParameters().put("fullList", true);
        Widget.addCommandResponseSafe(AttachmentPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AttachmentPanel_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // Same id as the outer div written below, so a refresh replaces exactly that element.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("attachments")});
    setRefreshElementId(elementId);
    // When this call reports that it has rendered the hidden form, nothing else is written.
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    List<Entity> attachments = getAttachments();
    boolean fullList = (Boolean) getTemplateParameters().get("fullList");
    // With 5 attachments and no full list, hidden is 5 - 3 = 2. The loop then starts at index 2
    // and shows the last three; with 2 attachments hidden is 0. With fullList it is always 0.
    int hidden = fullList ? 0 : Math.max(0, attachments.size() - SHORT_LIST_SIZE);
    String cssClass = (String) getTemplateParameters().get("cssClass");
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    builderContext.appendIndent();
    builderContext.append("<div class=\"attachments");
    if (cssClass != null) {
      builderContext.append(" ");
      builderContext.append(HtmlStringUtil.html(cssClass));
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("attachments")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The show-all link exists only when something is hidden; its label receives the hidden count.
    if (hidden > 0) {
      builderContext.appendIndent();
      builderContext.append("<a cn=\"");
      builderContext.append(getRefPath("showAll"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" class=\"attachments__show-all\" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("AttachmentPanel.Show_{number}_more", hidden)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // Starting at hidden skips the leading entries; the last attachment is always among those
    // shown.
    for (int i = hidden; i < attachments.size(); i++) {
      Entity attachment = attachments.get(i);
      PersistentFileImpl file = (PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile");
      String url = UrlUtil.getPersistentFileUrl(attachment, null, null, Boolean.TRUE);
      builderContext.appendIndent();
      builderContext.append("<div class=\"attachment");
      // Only the final entry can be outlined, and only while outlineLast is set.
      if (outlineLast && i == attachments.size() - 1) {
        builderContext.append(" attachment_outlined");
      }
      builderContext.append("\">");
      // Images get an extra thumbnail link to the same full-size URL, sized by THUMBNAIL_SIZE in
      // both dimensions.
      if (file.isImage(attachment)) {
        builderContext.append("<a class=\"attachment__thumbnail\" href=\"");
        builderContext.append(HtmlStringUtil.html(url));
        builderContext.append("\" target=\"_blank\"><img src=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attachment, THUMBNAIL_SIZE, THUMBNAIL_SIZE, Boolean.TRUE)));
        builderContext.append("\" alt=\"\"></a>");
      }
      builderContext.append("<a class=\"attachment__name\" href=\"");
      builderContext.append(HtmlStringUtil.html(url));
      builderContext.append("\" target=\"_blank\">");
      builderContext.append(HtmlStringUtil.html(file.getName(attachment)));
      builderContext.append("</a>");
      // The delete link appears only when DELETE is allowed; the handler checks this again. p0
      // carries the converted entity, which the handler reads back as parameter 0.
      if (IssueAttachmentImpl.checkAccess(attachment, Operation.DELETE)) {
        builderContext.append("<a cn=\"");
        builderContext.append(getRefPath("delete"));
        builderContext.append("\" p0=\"");
        builderContext.append(HtmlStringUtil.html(convert.toString(attachment)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" class=\"attachment__delete\" title=\"");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("AttachmentPanel.Delete")));
        // The visible label is &#215;, the multiplication sign.
        builderContext.append("\" href=\"javascript:void(0)\">&#215;</a>");
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The attach link needs both the parameter and the right to add attachments to the issue; it
    // has no cn attribute, so no server handler is bound to it.
    if ((Boolean) getTemplateParameters().get("showAttachButton") && IssueAttachmentImpl.canCreateAttachment(issue())) {
      builderContext.appendIndent();
      builderContext.append("<a class=\"attachments__attach\" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("AttachmentPanel.Attach_files")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // outlined once
    outlineLast = false;
  }
}
