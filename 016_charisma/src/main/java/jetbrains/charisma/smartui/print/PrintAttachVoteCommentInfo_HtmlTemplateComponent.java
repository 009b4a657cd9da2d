/*
 * Renders the icon row of an issue's print view: a div holding an attachment-icon child, a vote
 * count shown only when it is positive, and a read-only comments toggler shown only when the issue
 * has comments and a "propertyVisibility" parameter is present. renderTemplate writes HTML while
 * building its children, and doBuildComponentTree builds the same children without writing
 * anything. Both must keep the same child names and conditions, because children are looked up by
 * name among earlier ones and reused with fresh parameters, or created when none is found. The
 * component reads only the "issue" and "propertyVisibility" parameters.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.issueDetailLevel.IssueCommentsToggler_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintAttachVoteCommentInfo_HtmlTemplateComponent extends TemplateComponent {
  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Takes an action controller but no parent component.
   */
  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a name use "PrintAttachVoteCommentInfo" and have no parent or controller.
   */
  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintAttachVoteCommentInfo", templateParameters);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent() {
    super(null, null, "PrintAttachVoteCommentInfo");
  }

  /**
   * Writes the wrapper div and renders the children inside it, in a fixed order: attachment icon,
   * votes, comments toggler.
   */
  protected void renderTemplate(Map<String, Object> $rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"print-details__icons\">");
    builderContext.appendNewLine();
    // Indents the child markup; decreaseIndent before the closing div undoes this.
    builderContext.increaseIndent();
    // The attachment-icon child receives only the issue, not the visibility parameter.
    Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
    templateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String templateName = "PrintAttachmentIcon";
      // An existing child stored under this name is reused and only its parameters are replaced,
      // so its identity is kept.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(templateParameters);
      }
    } else {
      // With no current component, the child is built detached, with no controller or parent.
      childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(null, null, null, templateParameters);
    }
    childTemplateComponent.setRefName("PrintAttachmentIcon");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      // Registers the child with the current component under its template name, the same name used
      // for the lookup above.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Votes are read as an Integer with no default. For example, 3 votes emits a span containing
    // "3", and 0 votes emits nothing.
    if (((Integer) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null)) > 0) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"font-icon icon-like-2\"></span><span class=\"votes\">");
      // The count is passed through HtmlStringUtil.html before it is appended.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // Both conditions must hold. Only the presence of the visibility object is checked; its
    // contents are not read here.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) && ((PropertyVisibilityDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility") != null)) {
      Map<String, Object> templateParameters_1 = TemplateComponent.newParamsMap();
      templateParameters_1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The toggler is always given readOnlyMode true in this print row.
      templateParameters_1.put("readOnlyMode", true);
      TemplateComponent childTemplateComponent_1 = null;
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        // The toggler is stored under "t", separate from "PrintAttachmentIcon", so the two
        // children never collide in lookup.
        String templateName_1 = "t";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(templateName_1);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new IssueCommentsToggler_HtmlTemplateComponent(currentTemplateComponent_1, templateName_1, templateParameters_1);
        } else {
          childTemplateComponent_1.setTemplateParameters(templateParameters_1);
        }
      } else {
        childTemplateComponent_1 = new IssueCommentsToggler_HtmlTemplateComponent(null, null, null, templateParameters_1);
      }
      childTemplateComponent_1.setRefName("t");
      TemplateComponent parentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent_1 != null) {
        parentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's child creation without emitting markup. The votes branch has no
   * child, so it has no counterpart here.
   */
  protected void doBuildComponentTree(Map<String, Object> $rootMap, TBuilderContext builderContext) {
    Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
    templateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String templateName = "PrintAttachmentIcon";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(templateParameters);
      } else {
        childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
      }
      // Registration happens on the current component, which is the same object renderTemplate
      // uses as parent.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The detached case uses the parameters-only constructor, which sets the default template
      // name.
      childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(templateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Uses the same condition as renderTemplate so that the tree holds exactly the children that
    // rendering expects.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) && ((PropertyVisibilityDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility") != null)) {
      Map<String, Object> templateParameters_1 = TemplateComponent.newParamsMap();
      templateParameters_1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      templateParameters_1.put("readOnlyMode", true);
      TemplateComponent childTemplateComponent_1 = null;
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        String templateName_1 = "t";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(templateName_1);
        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(templateParameters_1);
        } else {
          childTemplateComponent_1 = new IssueCommentsToggler_HtmlTemplateComponent(currentTemplateComponent_1, templateName_1, templateParameters_1);
        }
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        childTemplateComponent_1 = new IssueCommentsToggler_HtmlTemplateComponent(templateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
    }
  }
}
