/*
 * Renders who may see an issue, followed by optional extra lines for the issue's reporter and a
 * dropdown caret. The text comes from VisibilityGroupsProvider applied to the issue's
 * "permittedGroup" and "permittedUser" links. The "full" flag selects one div per presentation
 * title or a single inline string. onEnter must run before renderTemplate, because it puts false
 * into the "hideArrow" and "full" parameters when they are missing, and rendering unboxes both as
 * Boolean. The reporter's name is appended when the issue is secured and the reporter is not among
 * those allowed to see it. The caret is shown only when the issue allows UPDATE.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAccessUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VisibilityGroupName_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors only forward to TemplateComponent; a missing controller, parent or parameter map
   * is passed as null.
   */
  public VisibilityGroupName_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent,
    String templateName,
    Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VisibilityGroupName_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VisibilityGroupName_HtmlTemplateComponent(
    TemplateActionController templateActionController,
    String templateName,
    Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VisibilityGroupName_HtmlTemplateComponent(
    TemplateActionController templateActionController,
    TemplateComponent parentTemplateComponent,
    String templateName,
    Map<String, Object> templateParameters) {
    super(
      templateActionController, parentTemplateComponent, templateName,
      templateParameters);
  }

  /**
   * Without an explicit name, the template name is fixed to "VisibilityGroupName".
   */
  public VisibilityGroupName_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VisibilityGroupName", templateParameters);
  }

  public VisibilityGroupName_HtmlTemplateComponent() {
    super(null, null, "VisibilityGroupName");
  }

  /**
   * Rendering casts "hideArrow" and "full" to Boolean and uses them in conditions, so a missing
   * entry would unbox null and throw a NullPointerException; defaulting them here means both flags
   * are off when the caller does not set them.
   */
  protected void onEnter() {
    // set default values of system template parameters here
    if (getTemplateParameters().get("hideArrow") == null) {
      getTemplateParameters().put("hideArrow", false);
    }

    if (getTemplateParameters().get("full") == null) {
      getTemplateParameters().put("full", false);
    }
  }

  protected void renderTemplate(
    Map<String, Object> rootMap, TBuilderContext builderContext) {

    // Full mode writes one escaped div per title from getVisibilityPresentationTitles; if the
    // issue has no permitted groups or users, only the titles that provider returns for empty
    // input are written, and that may be none.
    if ((Boolean) (builderContext.getCurrentTemplateComponent()
      .getTemplateParameters()
      .get("full"))) {
      for (Iterator iter = VisibilityGroupsProvider.getVisibilityPresentationTitles(
        AssociationSemantics.getToMany(
          (Entity)
            builderContext.getCurrentTemplateComponent()
              .getTemplateParameters()
              .get("issue"),
          "permittedGroup"),
        AssociationSemantics.getToMany(
          (Entity)
            builderContext.getCurrentTemplateComponent()
              .getTemplateParameters()
              .get("issue"),
          "permittedUser"))
        .iterator(); iter.hasNext(); ) {
        String presentation = (String) iter.next();
        builderContext.appendIndent();
        {
          builderContext.append("<div>");
          {
            builderContext.append(HtmlStringUtil.html(presentation));
          }
          builderContext.append("</div>");
        }
        builderContext.appendNewLine();
      }
    } else {
      // Compact mode writes the single string from getVisibilityPresentation inline, escaped, with
      // no indentation or newline, so the reporter suffix below can follow it on the same logical
      // line.
      builderContext.append(
        HtmlStringUtil.html(
          VisibilityGroupsProvider.getVisibilityPresentation(
            AssociationSemantics.getToMany(
              (Entity)
                builderContext.getCurrentTemplateComponent()
                  .getTemplateParameters()
                  .get("issue"),
              "permittedGroup"),
            AssociationSemantics.getToMany(
              (Entity)
                builderContext.getCurrentTemplateComponent()
                  .getTemplateParameters()
                  .get("issue"),
              "permittedUser"))));

    }
    // Appending an empty string between the blocks only emits the current indentation followed by
    // a newline.
    builderContext.appendIndent();
    {
      builderContext.append("");
    }
    builderContext.appendNewLine();
    // The reporter is added only when both checks hold: IssueImpl.isSecured reports the issue as
    // secured, and isSecuredIssueAccessible with the issue, its reporter and two null arguments
    // returns false. For example, a secured issue limited to one group the reporter is outside of
    // would, if the access check says so, show the reporter's name as well.
    if (((IssueImpl)
      DnqUtils.getPersistentClassInstance(
        (Entity)
          builderContext.getCurrentTemplateComponent()
            .getTemplateParameters()
            .get("issue"),
        "Issue"))
      .isSecured(
        (Entity)
          builderContext.getCurrentTemplateComponent()
            .getTemplateParameters()
            .get("issue"))
      && !IssueAccessUtil.isSecuredIssueAccessible(
      (Entity)
        builderContext.getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("issue"),
      AssociationSemantics.getToOne(
        (Entity)
          builderContext.getCurrentTemplateComponent()
            .getTemplateParameters()
            .get("issue"),
        "reporter"), null, null)) {
      builderContext.appendIndent();
      {
        // The reporter line follows the same "full" flag as the visibility text, so a list view
        // gets another div while the compact view gets a suffix.
        if ((Boolean) (((VisibilityGroupName_HtmlTemplateComponent)
          builderContext.getCurrentTemplateComponent())
          .getTemplateParameters()
          .get("full"))) {
          builderContext.append("<div>");
          {
            // The visible name comes from UserImpl for the issue's "reporter" link and is
            // HTML-escaped like the group titles.
            builderContext.append(
              HtmlStringUtil.html(
                ((UserImpl)
                  DnqUtils.getPersistentClassInstance(
                    AssociationSemantics.getToOne(
                      (Entity)
                        builderContext.getCurrentTemplateComponent()
                          .getTemplateParameters()
                          .get("issue"),
                      "reporter"),
                    "User"))
                  .getVisibleName(
                    AssociationSemantics.getToOne(
                      (Entity)
                        builderContext.getCurrentTemplateComponent()
                          .getTemplateParameters()
                          .get("issue"),
                      "reporter"))));
          }
          builderContext.append("</div>");
        } else {
          // In compact mode the name is joined with a comma and a space, for example a
          // presentation "Developers" becomes "Developers, " followed by the reporter's visible
          // name.
          builderContext.append(", ");
          builderContext.append(
            HtmlStringUtil.html(
              ((UserImpl)
                DnqUtils.getPersistentClassInstance(
                  AssociationSemantics.getToOne(
                    (Entity)
                      builderContext.getCurrentTemplateComponent()
                        .getTemplateParameters()
                        .get("issue"),
                    "reporter"),
                  "User"))
                .getVisibleName(
                  AssociationSemantics.getToOne(
                    (Entity)
                      builderContext.getCurrentTemplateComponent()
                        .getTemplateParameters()
                        .get("issue"),
                    "reporter"))));

        }
      }
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    {
      builderContext.append("");
    }
    builderContext.appendNewLine();
    // The caret span is written only when "hideArrow" is false and IssueImpl.isAccessible reports
    // Operation.UPDATE as allowed for this issue; either condition failing leaves out the icon.
    if (!(Boolean) (builderContext.getCurrentTemplateComponent()
      .getTemplateParameters()
      .get("hideArrow"))
      && ((IssueImpl)
      DnqUtils.getPersistentClassInstance(
        (Entity)
          ((VisibilityGroupName_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
            .getTemplateParameters()
            .get("issue"),
        "Issue"))
      .isAccessible(
        Operation.UPDATE,
        (Entity)
          ((VisibilityGroupName_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
            .getTemplateParameters()
            .get("issue"))) {
      builderContext.appendIndent();
      {
        builderContext.append(
          "<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down_link\"></span>");

      }
      builderContext.appendNewLine();
    }
    // The final empty append closes the output with one more indented blank line.
    builderContext.appendIndent();
    {
      builderContext.append("");
    }
    builderContext.appendNewLine();

  }
}
