/*
 * Renders an issue's summary as an h1 heading, adding the caller's extra classes after
 * "issue-summary". It reads "issue" and "css" from the template parameters on each render, and it
 * registers no refresh id and has no hidden check.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The summary of an issue as the title of its page. Parameters: "issue"; "css", extra classes.
 */
public class IssueTitle_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors without a reference name give the component the name "IssueTitle".
   */
  public IssueTitle_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public IssueTitle_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IssueTitle", params);
  }

  public IssueTitle_HtmlTemplateComponent() {
    super(null, null, "IssueTitle");
  }
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    String css = (String) getTemplateParameters().get("css");
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"issue-summary");
    // The space separator is added only for a non-empty css, so null or "" leaves the class as
    // exactly "issue-summary", while "big" makes it "issue-summary big".
    if (css != null && css.length() > 0) {
      builderContext.append(" ");
      // The extra classes are html-escaped, since they come from the caller.
      builderContext.append(HtmlStringUtil.html(css));
    }
    builderContext.append("\">");
    // The summary is read as a String property with a null default and is html-escaped before it
    // is written as the heading text.
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
  }
}
