/*
 * Renders an issue's priority as one escaped span, asking the project custom field entity passed
 * as "field" for its value presentation on the issue passed as "issue". Rendering happens only in
 * renderTemplate, with no event handlers or child components, and produces nothing when no field
 * is given.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The priority of an issue on one line, as the value of the project's priority field.
 * Parameters: "issue"; "field", the priority field of the issue's project (nothing is shown
 * without it).
 */
public class OneLineIssuePriority_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes its arguments to TemplateComponent in the order controller, parent,
   * ref name, parameters, with null for the parts it lacks.
   */
  public OneLineIssuePriority_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  /**
   * A standalone component has no controller or parent and uses "OneLineIssuePriority" as its ref
   * name.
   */
  public OneLineIssuePriority_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "OneLineIssuePriority", params);
  }

  public OneLineIssuePriority_HtmlTemplateComponent() {
    super(null, null, "OneLineIssuePriority");
  }
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    Entity field = (Entity) getTemplateParameters().get("field");
    // With no field, nothing at all is written, not even an empty span, so the surrounding markup
    // must not rely on the span being there.
    if (EntityOperations.equals(field, null)) {
      return;
    }
    // The field entity is viewed through its ProjectCustomField persistent class, and that class
    // turns the issue's value for this field into display text.
    String value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
    builderContext.appendIndent();
    builderContext.append("<span class=\"issue-priority\">");
    // A null presentation renders as an empty span rather than the text "null", and any text is
    // HTML-escaped before it is appended.
    builderContext.append(HtmlStringUtil.html(value == null ? "" : value));
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
