/*
 * The rendering runs in three steps. onEnter fills in the read-only default. initEventHandlers
 * binds a handler to the click event of the "toggle" widget. renderTemplate writes either a plain
 * span or an anchor whose cn attribute and id both come from that same "toggle" ref. The shared
 * ref is what ties the click handler to the link, and the handler does its work only through the
 * caller's onToggle callback.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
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
 * The number of comments of an issue the user may read; a link that shows or hides them, unless
 * "readOnlyMode". Parameters: "issue"; "readOnlyMode"; "onToggle", run on a click.
 */
public class IssueCommentsToggler_HtmlTemplateComponent extends TemplateComponent {
  public IssueCommentsToggler_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public IssueCommentsToggler_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public IssueCommentsToggler_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public IssueCommentsToggler_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  /**
   * With no parent and no ref name given, the template's own name serves as the ref name.
   */
  public IssueCommentsToggler_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IssueCommentsToggler", params);
  }

  public IssueCommentsToggler_HtmlTemplateComponent() {
    super(null, null, "IssueCommentsToggler");
  }
  protected void onEnter() {
    // renderTemplate unboxes this parameter, which would throw on null. An absent value is
    // therefore set to false, which means the clickable link is rendered.
    if (getTemplateParameters().get("readOnlyMode") == null) {
      getTemplateParameters().put("readOnlyMode", false);
    }
  }

  protected void initEventHandlers() {
    // The handler is keyed by the click event of the "toggle" widget. Only the link branch of
    // renderTemplate writes an element carrying that ref.
    addEventHandler(new TemplateEventHandler(getWidget("toggle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        _FunctionTypes._void_P0_E0 onToggle = (_FunctionTypes._void_P0_E0) getTemplateParameters().get("onToggle");
        // Without an onToggle parameter, a click does nothing.
        if (onToggle != null) {
          onToggle.invoke();
        }
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    long count = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getCommentsCount(issue);
    // The count fills the {number} placeholder of the localized message. The text is escaped
    // before output in both branches.
    String text = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueCommentsToggler.{number}_comments", count);
    builderContext.appendIndent();
    if ((Boolean) getTemplateParameters().get("readOnlyMode")) {
      builderContext.append("<span class=\"issue-comments-toggler\">");
      builderContext.append(HtmlStringUtil.html(text));
      builderContext.append("</span>");
    } else {
      builderContext.append("<a cn=\"");
      builderContext.append(getRefPath("toggle"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id comes from the full labeled input name of "toggle", passed through checkId under
      // the attribute name "id", then escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("toggle")})));
      // A javascript:void(0) href does not navigate, so the click handler is the only effect of a
      // click.
      builderContext.append("\" class=\"issue-comments-toggler\" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(text));
      builderContext.append("</a>");
    }
    builderContext.appendNewLine();
  }
}
