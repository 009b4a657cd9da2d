/*
 * Renders an HTML fragment for the projects passed in the projects template parameter. When the
 * collection has items, it writes a clickable link showing the project count, then a popup panel
 * with one row per project showing its name and short name. Otherwise it writes only a localized
 * Nowhere text. The projects iterable is walked three times (for the emptiness test, the count and
 * the loop), so it must yield the same items each time. Indentation is raised and lowered in pairs
 * so nested tags line up.
 */
package jetbrains.charisma.smartadmin.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectUsages_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in whether a controller or parent is known; any that is missing
   * is passed as null.
   */
  public ProjectUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String inputName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, inputName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String inputName) {
    super(null, parentTemplateComponent, inputName);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateActionController templateActionController, String inputName, Map<String, Object> templateParameters) {
    super(templateActionController, null, inputName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String inputName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, inputName, templateParameters);
  }

  /**
   * Without an input name, the component uses ProjectUsages as its name.
   */
  public ProjectUsages_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectUsages", templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent() {
    super(null, null, "ProjectUsages");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Rendering conditional content: IF
    if (!(QueryOperations.isEmpty((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects")))) {
      builderContext.appendIndent();
      // Rendering static text
      builderContext.append("<a");
      // Rendering static text
      builderContext.append(" cn=\"");
      // The cn attribute holds the component's reference path for the usages element; the popup
      // below gets its own path, usagesPopup.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usages"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // Rendering static text
      builderContext.append(" id=\"");
      // The id is built from the full labeled input name, passed through checkId, then
      // HTML-escaped before it is written.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usages"))));
      // Rendering static text
      builderContext.append("\"");
      // Rendering static text
      builderContext.append(" class=\"");
      // A missing css parameter leaves the class attribute empty rather than writing null.
      builderContext.append((builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") != null ? ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css")) : ""));
      // Rendering static text
      builderContext.append("\"");
      // Rendering static text
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Rendering localized text
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectUsages.{0}projects", builderContext, QueryOperations.getSize((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Rendering static text
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Rendering static text
      builderContext.append("<div");
      // Rendering static text
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usagesPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // Rendering static text
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usagesPopup"))));
      // Rendering static text
      builderContext.append("\"");
      // Rendering static text
      builderContext.append(" class=\"jt-panel popupComponent align-left\"");
      // Rendering static text
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Rendering static text
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Rendering foreach structure
      for (Entity project : ((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects"))) {
        builderContext.appendIndent();
        // Rendering static text
        builderContext.append("<div");
        // Rendering static text
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Rendering localized text
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectUsages.{project_name}_({project_short_name})_1", builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())), HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)));
        // Rendering static text
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        // Rendering static text
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // These decreases undo the two increases made before the loop, for the content div and the
      // panel div.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Rendering static text
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Rendering static text
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // Rendering localized text
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectUsages.Nowhere", builderContext);
    }
  }
}
