/*
 * Reads the issue's permitted group through the Issue persistent class. Only when a group exists
 * does it write a single span, whose title carries a localized message with the group's name. The
 * early return keeps the output empty otherwise.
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
 * For an issue visible only to some users: a lock icon, titled with who may see it (its
 * permitted group). Nothing for an issue everybody may see. Parameter: "issue".
 */
public class IssuePermittedGroupIcon_HtmlTemplateComponent extends TemplateComponent {
  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IssuePermittedGroupIcon", params);
  }

  public IssuePermittedGroupIcon_HtmlTemplateComponent() {
    super(null, null, "IssuePermittedGroupIcon");
  }
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    Entity group = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPermittedGroup(issue);
    // Returning before appendIndent means an issue without a group leaves no indentation or line
    // break in the output either.
    if (EntityOperations.equals(group, null)) {
      return;
    }
    builderContext.appendIndent();
    // The span has no content, so the group name appears only in the title attribute.
    builderContext.append("<span class=\"issue-permitted-group ring-font-icon ring-font-icon_lock\" title=\"");
    // The group's name, read with null as its default, fills the {group} placeholder of the
    // localized message. The result is escaped because it goes inside the quoted title attribute.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssuePermittedGroupIcon.Visible_to_{group}", PrimitiveAssociationSemantics.get(group, "name", String.class, null))));
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
  }
}
