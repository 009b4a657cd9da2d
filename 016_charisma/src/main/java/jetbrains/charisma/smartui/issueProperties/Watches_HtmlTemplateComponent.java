/*
 * Renders a star link that watches or unwatches an issue for the current user, shown to everyone
 * but guests. Rendering asks IssueImpl whether the issue is starred and UserImpl whether the
 * current user is a guest. A click reads isStarred again and calls unwatch or watch with the
 * current user, then re-renders the component. onEnter must default listView, because rendering
 * unboxes it.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The star of an issue for the current user: starring an issue watches it (it goes to the user's
 * star tag), a click stars or unstars it. Guests get no star. Parameters: "issue"; "listView"
 * (with the text "Star"/"Starred" next to the star).
 */
public class Watches_HtmlTemplateComponent extends TemplateComponent {
  public Watches_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public Watches_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public Watches_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public Watches_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public Watches_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "Watches", params);
  }

  public Watches_HtmlTemplateComponent() {
    super(null, null, "Watches");
  }
  /**
   * Precondition: the "issue" parameter holds the issue entity.
   */
  private Entity issue() {
    return (Entity) getTemplateParameters().get("issue");
  }

  /**
   * The current user is looked up from the "currentUser" bean on each call, so the handler and
   * rendering both act for the user of the current request.
   */
  private static Entity me() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  /**
   * Without this default, the (Boolean) unboxing of listView during rendering would throw
   * NullPointerException when the caller omits it.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("listView") == null) {
      getTemplateParameters().put("listView", false);
    }
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("star").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity issue = issue();
        IssueImpl impl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
        // The action follows the starred state at click time, not the state when the link was
        // rendered. A starred issue is unwatched, otherwise it is watched, and either way the
        // component is refreshed.
        if (impl.isStarred(issue)) {
          impl.unwatch(me(), issue);
        } else {
          impl.watch(me(), issue);
        }
        Widget.addCommandResponseSafe(Watches_HtmlTemplateComponent.this, HtmlTemplate.refresh(Watches_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("watches")});
    setRefreshElementId(elementId);
    // The refresh id is registered first, so a component rendered hidden can still be refreshed
    // later.
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    Entity issue = issue();
    Entity me = me();
    boolean starred = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isStarred(issue);
    // The guest check is made on the current user entity through its User persistent class.
    boolean guest = ((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).isGuest(me);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.appendIndent();
    // The outer span with its id is written even for guests, so a guest gets an empty span rather
    // than no element.
    builderContext.append("<span class=\"watches\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("watches")})));
    builderContext.append("\">");
    if (!guest) {
      builderContext.append("<a cn=\"");
      builderContext.append(getRefPath("star"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("star")})));
      builderContext.append("\" class=\"watches__star");
      builderContext.append(starred ? " watches__star_starred" : "");
      builderContext.append("\" title=\"");
      // Title and glyph follow the starred state: starred shows the filled star with the unstar
      // title, unstarred shows the outline star with the star title.
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg(starred ? "Watches.Unstar_the_issue" : "Watches.Star_the_issue")));
      builderContext.append("\" href=\"javascript:void(0)\">");
      builderContext.append(starred ? "&#9733;" : "&#9734;");
      // Only in list view is the text label appended after the glyph, separated by a space, inside
      // the same link.
      if ((Boolean) getTemplateParameters().get("listView")) {
        builderContext.append(" ");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg(starred ? "Watches.Starred" : "Watches.Star")));
      }
      builderContext.append("</a>");
    }
    // The span is written on one line, with no line breaks between the star link and its closing
    // tag.
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
