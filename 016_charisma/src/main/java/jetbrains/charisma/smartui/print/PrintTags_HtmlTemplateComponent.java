/*
 * Lists the issue's tags as spans inside one "print-tags" div. The tags come from the issue's
 * persistent class, queried for the current user. The div is opened only when the first tag
 * arrives and closed only if it was opened, so an issue without tags writes nothing at all.
 */
package jetbrains.charisma.smartui.print;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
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
 * The tags of an issue (those the user may see, the star left out) on the print page.
 * Parameter: "issue".
 */
public class PrintTags_HtmlTemplateComponent extends TemplateComponent {
  public PrintTags_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public PrintTags_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public PrintTags_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public PrintTags_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public PrintTags_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "PrintTags", params);
  }

  public PrintTags_HtmlTemplateComponent() {
    super(null, null, "PrintTags");
  }
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    // The current user comes from the "currentUser" bean. getExplicitTags takes this user, so the
    // tags shown can differ from user to user.
    Entity me = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    Iterable<Entity> tags = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getExplicitTags(me, issue);
    // first stays true until a tag is seen. After the loop it also tells whether the div was
    // opened and therefore needs closing.
    boolean first = true;
    for (Entity tag : tags) {
      if (first) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"print-tags\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        first = false;
      }
      builderContext.appendIndent();
      builderContext.append("<span class=\"print-tag\">");
      // The tag's "name" property is read with a null default and HTML-escaped before it goes into
      // the span.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // Closes the div and restores the indentation only if at least one tag opened it.
    if (!first) {
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
