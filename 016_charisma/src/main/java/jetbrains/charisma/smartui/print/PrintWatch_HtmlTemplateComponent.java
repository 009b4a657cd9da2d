/*
 * Writes a single span for the issue's star. Whether the issue is starred is asked of the issue's
 * persistent class once, and that answer picks the CSS class, the localized tooltip key and the
 * star glyph. A level style from HierarchyUtil, taken from "issueLevel", is added as a further
 * class.
 */
package jetbrains.charisma.smartui.print;

import jetbrains.charisma.smartui.content.HierarchyUtil;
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
 * The star of an issue on the print page: filled when the current user starred it. Parameters:
 * "issue"; "issueLevel", the level of the issue in a tree of subtasks.
 */
public class PrintWatch_HtmlTemplateComponent extends TemplateComponent {
  public PrintWatch_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public PrintWatch_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public PrintWatch_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public PrintWatch_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public PrintWatch_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "PrintWatch", params);
  }

  public PrintWatch_HtmlTemplateComponent() {
    super(null, null, "PrintWatch");
  }
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    // Computed once, so the class, title and glyph always agree with each other.
    boolean starred = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isStarred(issue);
    builderContext.appendIndent();
    builderContext.append("<span class=\"print-watch ");
    builderContext.append(starred ? "print-watch_starred" : "print-watch_not-starred");
    builderContext.append(" ");
    // The level style follows the starred class after a space. For example, a starred issue gets
    // class="print-watch print-watch_starred " followed by the style for its level.
    builderContext.append(HierarchyUtil.getLevelStyle((Integer) getTemplateParameters().get("issueLevel")));
    builderContext.append("\" title=\"");
    // The tooltip is looked up under "PrintWatch.Starred" or "PrintWatch.Not_starred" and
    // HTML-escaped before it goes into the title attribute.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(starred ? "PrintWatch.Starred" : "PrintWatch.Not_starred")));
    builderContext.append("\">");
    // Written as numeric character references: the filled star when starred, the hollow star
    // otherwise.
    builderContext.append(starred ? "&#9733;" : "&#9734;");
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
