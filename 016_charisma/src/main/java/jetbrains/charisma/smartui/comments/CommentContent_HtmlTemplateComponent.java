/*
 * Renders one issue comment as HTML and builds the child components under it, driven by the
 * template parameters "comment" (the entity), "show" (whether controls and extras appear) and
 * "change" (an optional list). onEnter puts false into "show" when it is missing, and
 * beforeRenderHandler then caches the access flags. renderTemplate writes the comment text,
 * wrapping it with restore and delete-permanently links when the comment is marked deleted, and
 * adds an attachment panel "ap" and a related-change child "ch". doBuildComponentTree builds the
 * same two children under the same conditions without writing markup, so a change to one method's
 * conditions needs the same change in the other. When isAccessible(comment) is false, neither
 * method writes or builds anything.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A template component whose flags are recomputed in beforeRenderHandler on each render, so they
 * hold only what the last render saw.
 */
public class CommentContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True only when "show" is true and the current user may update or delete the comment; it
   * decides whether the restore link block is written for a deleted comment.
   */
  private boolean showControls;
  /**
   * Result of the UPDATE access check on the comment, set in beforeRenderHandler.
   */
  private boolean canUpdate;
  /**
   * Result of the DELETE access check on the comment, set in beforeRenderHandler.
   */
  private boolean canDelete;
  /**
   * The constructors differ only in which of action controller and parent they pass to the base
   * class, with null for the other. The ones without a template name use "CommentContent".
   */
  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public CommentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentContent", templateParameters);
  }
  public CommentContent_HtmlTemplateComponent() {
    super(null, null, "CommentContent");
  }
  @Override
  protected void initEventHandlers() {
    // The handler casts and unboxes "show", which would throw NullPointerException on a missing
    // value. onEnter fills in false for that case.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Because && short-circuits, changesAllowed runs its access checks only when "show" is
        // true. For example, show=false gives showControls=false without any check.
        showControls = (Boolean) getTemplateParameters().get("show") && changesAllowed();
        // Each flag looks up the IssueComment persistent class for the entity and asks it about
        // one operation on that same entity.
        canUpdate = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(Operation.UPDATE, (Entity) getTemplateParameters().get("comment"));
        canDelete = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(Operation.DELETE, (Entity) getTemplateParameters().get("comment"));
      }
    };
  }
  @Override
  protected void onEnter() {
    // Only a missing or null "show" is replaced. An explicit true or false passed by the parent is
    // kept.
    if (getTemplateParameters().get("show") == null) {
      getTemplateParameters().put("show", false);
    }
  }
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The one-argument access check gates the whole output. If it fails, the component writes
    // nothing, not even the attachment panel.
    if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {
      // "deleted" is read with false as the default, so a comment that never had the property set
      // takes the normal branch at the else.
      if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, Boolean.valueOf(false))) {
        // The deleted text goes inside an indented "comment_deleted" div, so styling can set it
        // apart from live comments.
        builderContext.appendIndent();
        builderContext.append("<div class=\"comment_deleted\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The markup builder takes the current user's profile settings, the comment's issue as
        // context and the comment's "usesMarkdown" flag, then renders getText. Its output is
        // appended as is, so the renderer produces the HTML.
        builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().useSettingFromCurrentUserProfile().contextIssue(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")).markdown(((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "usesMarkdown", Boolean.class, null)).booleanValue()).render(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
        builderContext.appendNewLine();
        // Controls appear only for a viewer who may update or delete, and only when the parent
        // asked for them with "show".
        if (showControls) {
          builderContext.appendIndent();
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent.{Restore}{_conditional__or_delete_permanently}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // The message key has two braced parts and two closures follow. This first one writes
            // the restore link.
            public void invoke(final TBuilderContext builderContext) {
              {
                {
                  // The anchor carries the action ref path in "cn" and the comment's converted
                  // string form in "p0". The id comes from checkId on the labeled input name and
                  // the comment, and the href "javascript:void(0)" keeps the link from navigating
                  // on its own.
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restoreCommentLink"));
                  builderContext.append("\"");
                  builderContext.append(" p0=\"");
                  // The comment's string form is HTML-escaped before it goes into the attribute
                  // value.
                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restoreCommentLink"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))})));
                  builderContext.append("\"");
                  builderContext.append(" href=\"");
                  builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
                  builderContext.append("\">");
                  {
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent.Restore", builderContext);
                  }
                  builderContext.append("</a>");
                }
              }
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // The second closure writes nothing unless the user holds DELETE_NOT_OWN on this
            // comment. In that case only the restore link appears.
            public void invoke(final TBuilderContext builderContext) {
              {
                {
                  if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible(Operation.DELETE_NOT_OWN, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent._or_{delete_permanently}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                      public void invoke(final TBuilderContext builderContext) {
                        {
                          {
                            // Same attribute layout as the restore link, but bound to the
                            // "permanentCommentDelete" action, with an id derived from that name.
                            builderContext.append("<a");
                            builderContext.append(" cn=\"");
                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permanentCommentDelete"));
                            builderContext.append("\"");
                            builderContext.append(" p0=\"");
                            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
                            builderContext.append("\"");
                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                            builderContext.append(" id=\"");
                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permanentCommentDelete"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))})));
                            builderContext.append("\"");
                            builderContext.append(" href=\"");
                            builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
                            builderContext.append("\">");
                            {
                              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent.delete_permanently", builderContext);
                            }
                            builderContext.append("</a>");
                          }
                        }
                      }
                    });
                  }
                }
              }
            }
          });
          // Ends the line after the localized controls. It runs only inside the showControls
          // branch.
          builderContext.appendNewLine();
        }
        // Matches the increaseIndent made after the opening div, so later output keeps its
        // indentation level.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // A live comment gets the same rendering call as the deleted branch, but with no wrapper
        // div and no indentation.
        builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().useSettingFromCurrentUserProfile().contextIssue(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")).markdown(((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "usesMarkdown", Boolean.class, null)).booleanValue()).render(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
      }
      // The attachment panel is added whenever "show" is true, whether or not the comment is
      // deleted.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show"))) {
        {
          Map<String, Object> childTemplateParameters;
          // The panel gets the comment's issue, a full list with the attach button shown, and a
          // CommentWrapper pairing the comment with that issue.
          childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
          childTemplateParameters.put("fullList", true);
          childTemplateParameters.put("showAttachButton", true);
          childTemplateParameters.put("commentWrapper", new CommentWrapper((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")));
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            final String childTemplateName = "ap";
            // A child named "ap" kept from the previous render is reused and only given the new
            // parameters. A new panel is created only when none exists.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component the panel is created detached, with no controller,
            // parent or name.
            childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // The ref name is set on both the reused and the new child.
          childTemplateComponent.setRefName("ap");
          final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_1 != null) {
            // The child is registered under its template name before it is built, so the next
            // render can find it again as an old child.
            currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      // The cast assumes the current component is this class. hasChange keeps the "ch" child out
      // when the list is missing or empty.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show")) && ((CommentContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasChange()) {
        {
          Map<String, Object> childTemplateParameters;
          childTemplateParameters = TemplateComponent.newParamsMap();
          // The same "change" list object is passed to the child, not a copy.
          childTemplateParameters.put("change", (List) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            final String childTemplateName = "ch";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              // Created only when no earlier "ch" child exists. Otherwise the old one gets the new
              // parameters, as with "ap".
              childTemplateComponent = new CommentRelatedChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new CommentRelatedChange_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("ch");
          final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_1 != null) {
            currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
    }
  }
  /**
   * Repeats renderTemplate's access check and "show" and hasChange conditions, so the tree and the
   * markup list the same children. Unlike renderTemplate, it sets no ref names, and for a null
   * current component it uses the one-argument constructors.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show"))) {
        {
          Map<String, Object> childTemplateParameters;
          childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
          childTemplateParameters.put("fullList", true);
          childTemplateParameters.put("showAttachButton", true);
          childTemplateParameters.put("commentWrapper", new CommentWrapper((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")));
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            final String childTemplateName = "ap";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            // The null test is the reverse of the one in renderTemplate, but the result is the
            // same: reuse the old "ap" child if one exists, otherwise create it.
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Registration happens only with a current component. A detached child is built but
            // kept by no parent.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters);
          }
          // buildComponentTree walks the child's own subtree without writing markup.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show")) && ((CommentContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasChange()) {
        {
          Map<String, Object> childTemplateParameters;
          childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("change", (List) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            final String childTemplateName = "ch";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              // Reusing the old "ch" child keeps its identity from one build to the next. Only its
              // parameters are replaced.
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new CommentRelatedChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new CommentRelatedChange_HtmlTemplateComponent(childTemplateParameters);
          }
          // Builds the related-change child's subtree, matching the "ch" render in renderTemplate.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }
  /**
   * Returns true if the user may delete or update the comment. DELETE is checked first, so UPDATE
   * is checked only when DELETE is denied.
   */
  private boolean changesAllowed() {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(Operation.DELETE, (Entity) getTemplateParameters().get("comment")) || ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(Operation.UPDATE, (Entity) getTemplateParameters().get("comment"));
  }
  /**
   * Treats a missing list and an empty list alike. For example, "change" = null or [] gives false,
   * and neither method adds a "ch" child.
   */
  private boolean hasChange() {
    return ((List) getTemplateParameters().get("change")) != null && ListSequence.fromList(((List) getTemplateParameters().get("change"))).isNotEmpty();
  }
}
