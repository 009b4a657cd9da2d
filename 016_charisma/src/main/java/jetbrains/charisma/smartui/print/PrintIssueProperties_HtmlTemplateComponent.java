/*
 * Renders the issue's properties as one HTML table: a first row with the project's name under a
 * localized label, then one row for each custom field that the issue's persistent class reports as
 * accessible and that the field itself reports as visible in this issue. The table's CSS class is
 * widened when "fsi" is true. onEnter gives "fsi" a default before rendering. Every row goes
 * through the shared row helper, which escapes both cells.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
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
 * The fields of an issue on the print page: its project, then each custom field the user may see
 * that the issue shows, with its value as text. Parameters: "issue"; "fsi" (the issue is printed
 * alone: the table gets the wide layout).
 */
public class PrintIssueProperties_HtmlTemplateComponent extends TemplateComponent {
  public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public PrintIssueProperties_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "PrintIssueProperties", params);
  }

  public PrintIssueProperties_HtmlTemplateComponent() {
    super(null, null, "PrintIssueProperties");
  }

  protected void onEnter() {
    // renderTemplate casts "fsi" to Boolean and unboxes it. A missing value would throw a
    // NullPointerException there, so it defaults to false.
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
  }

  /**
   * Writes one two-cell row on its own indented line. Both the name and the value are
   * HTML-escaped, and a null value becomes an empty cell, so a field without a value still gets
   * its row.
   */
  private static void row(TBuilderContext builderContext, String name, String value) {
    builderContext.appendIndent();
    builderContext.append("<tr><td class=\"print-property__name\">");
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("</td><td class=\"print-property__value\">");
    builderContext.append(HtmlStringUtil.html(value == null ? "" : value));
    builderContext.append("</td></tr>");
    builderContext.appendNewLine();
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    // The project is reached through the issue's "project" link. Its "name" property, read with a
    // null default, fills the first row.
    Entity project = AssociationSemantics.getToOne(issue, "project");
    builderContext.appendIndent();
    builderContext.append("<table class=\"print-properties");
    // With "fsi" true the opening tag reads class="print-properties print-properties_fsi",
    // otherwise class="print-properties".
    if ((Boolean) getTemplateParameters().get("fsi")) {
      builderContext.append(" print-properties_fsi");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    // The rows are indented one level inside the table. The matching decreaseIndent comes before
    // the closing tag.
    builderContext.increaseIndent();
    row(builderContext, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrintIssueProperties.Project", new Object[0]), PrimitiveAssociationSemantics.get(project, "name", String.class, null));
    // Fields come in the order getAccessibleCustomFields returns them. Each one is then checked
    // with isVisibleInIssue, so an accessible field that is hidden for this issue gets no row.
    for (Entity field : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)) {
      ProjectCustomFieldImpl fieldImpl = (ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField");
      if (fieldImpl.isVisibleInIssue(issue, field)) {
        row(builderContext, fieldImpl.getLocalizedName(field), fieldImpl.getValuePresentation(issue, field));
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }
}
