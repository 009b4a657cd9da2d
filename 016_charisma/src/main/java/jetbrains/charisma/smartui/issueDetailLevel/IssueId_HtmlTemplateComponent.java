/*
 * The single id read from the issue is used twice: as the link text and as the issueId query
 * parameter of the Issue page URL. Because both come from the same value, the label and the target
 * always agree. The class list is built from a fixed class, a state class and caller-supplied
 * classes.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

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
 * The id of an issue ("ABC-12") as a link to its page; a resolved issue's id is struck through.
 * Parameters: "issue"; "css", extra classes of the link.
 */
public class IssueId_HtmlTemplateComponent extends TemplateComponent {
  public IssueId_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public IssueId_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public IssueId_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IssueId", params);
  }

  public IssueId_HtmlTemplateComponent() {
    super(null, null, "IssueId");
  }
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    // The Issue persistent class instance supplies both the id and the resolved state for this
    // entity.
    IssueImpl impl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    String id = impl.getId(issue);
    String css = (String) getTemplateParameters().get("css");
    builderContext.appendIndent();
    // The class attribute stays open until the href is written, so the optional classes below land
    // inside it. For example, a resolved issue with css "wide" gets class="issueId resolved wide".
    builderContext.append("<a class=\"issueId");
    if (impl.isResolved(issue)) {
      builderContext.append(" resolved");
    }
    // A null or empty css adds nothing, not even the separating space.
    if (css != null && css.length() > 0) {
      builderContext.append(" ");
      builderContext.append(HtmlStringUtil.html(css));
    }
    builderContext.append("\" href=\"");
    // The URL is built for the Issue template, with the id converted by the typeConvertManager
    // bean. It is then escaped because it sits inside an attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", id, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }
}
