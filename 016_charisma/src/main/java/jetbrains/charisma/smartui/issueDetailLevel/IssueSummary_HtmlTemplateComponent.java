/*
 * Renders one issue as an HTML link whose tooltip is the raw issue summary, whose target is the
 * Issue page for that issue's id and whose visible text comes from getIssueSummary. renderTemplate
 * reads the "issue" entity from the current template component's parameters three times and needs
 * no other state. getIssueSummary also reads the optional "filterData" parameter and passes it
 * with the issue to IssueFieldsDecorator. The only thing output from the component's own members
 * is that label; the title and href are computed inline while rendering.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueSummary_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of controller, parent, template name and parameters they
   * pass on; any argument they do not take goes to the superclass as null.
   */
  public IssueSummary_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent,
    String templateName,
    Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueSummary_HtmlTemplateComponent(
    TemplateActionController templateActionController,
    String templateName,
    Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(
    TemplateActionController templateActionController,
    TemplateComponent parentTemplateComponent,
    String templateName,
    Map<String, Object> templateParameters) {
    super(
      templateActionController, parentTemplateComponent, templateName,
      templateParameters);
  }

  /**
   * The constructors without a name argument fix the template name to "IssueSummary", so
   * components built that way always resolve to this template.
   */
  public IssueSummary_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueSummary", templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent() {
    super(null, null, "IssueSummary");
  }

  protected void renderTemplate(
    Map<String, Object> rootMap, TBuilderContext builderContext) {

    builderContext.appendIndent();
    {
      // The title attribute carries the issue's "summary" property read as a String with no
      // default, HTML-escaped so quotes in the summary cannot end the attribute.
      builderContext.append(
        "<a class=\"issue-summary\" tcd=\"false\" title=\"");
      builderContext.append(
        HtmlStringUtil.html(
          PrimitiveAssociationSemantics.get(
            (Entity)
              ((IssueSummary_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
                .getTemplateParameters()
                .get("issue"), "summary", String.class, null)));

      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The href is the "Issue" template URI with a single issueId query parameter, whose value is
      // IssueImpl.getId for the same issue converted by the typeConvertManager bean; the whole URI
      // is escaped because it sits inside a quoted attribute.
      builderContext.append(
        HtmlStringUtil.html(
          UrlUtil.getHtmlTemplateUri(
            "Issue", "issueId",
            new QueryParameter[]{new QueryParameter(
              "issueId",
              ((IssueImpl)
                DnqUtils.getPersistentClassInstance(
                  (Entity)
                    builderContext.getCurrentTemplateComponent()
                      .getTemplateParameters()
                      .get("issue"),
                  "Issue"))
                .getId(
                  (Entity)
                    builderContext.getCurrentTemplateComponent()
                      .getTemplateParameters()
                      .get("issue")),
              (TypeConvertManager)
                ServiceLocator.getBean("typeConvertManager"))})));

      builderContext.append("\">");
      // The link text is taken from getIssueSummary on the current component, not from the raw
      // summary used for the title.
      builderContext.append(
        ((IssueSummary_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
          .getIssueSummary());

      builderContext.append("</a>");
    }
    builderContext.appendNewLine();
  }

  /**
   * Prepends one space to the text IssueFieldsDecorator builds from the "issue" entity and the
   * "filterData" parameter, which may be absent; the space separates the opening anchor tag from
   * that text.
   */
  public String getIssueSummary() {
    return " "
      + IssueFieldsDecorator.getSummary(
      (Entity) getTemplateParameters().get("issue"),
      (FilterData) getTemplateParameters().get("filterData"));
  }
}
