/*
 * Renders the explicit tags of an issue for the current user as a list of links, and handles
 * clicks on the remove button beside each tag. Rendering asks the issue's persistent class for the
 * tags and each tag's persistent class for its URL and whether the user may untag the issue. The
 * removeTag handler untags, runs the optional "tagRemoved" callback, then requests a refresh of
 * this component at the element id that renderTemplate records. onEnter fills defaults for two
 * flags before use.
 */
package jetbrains.charisma.smartui.panel.tags;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The tags of an issue the current user may see (the star left out), each a link to the issues
 * with the tag, with a button that removes the tag from the issue where the user may do so.
 * Parameters: "issue"; "css", classes of the list; "folder", the folder the user searches in;
 * "fsi"; "allowRegularUiUpdate"; "tagRemoved", run after a tag was removed.
 */
public class TagsPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors only forward to TemplateComponent: those without a controller or parent pass
   * null for it, and those without a reference name use "TagsPanel".
   */
  public TagsPanel_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public TagsPanel_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "TagsPanel", params);
  }

  public TagsPanel_HtmlTemplateComponent() {
    super(null, null, "TagsPanel");
  }
  private Entity issue() {
    return (Entity) getTemplateParameters().get("issue");
  }

  /**
   * Looked up from the "currentUser" bean on each call, not cached.
   */
  private static Entity me() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  private static IssueTagImpl tagImpl(Entity tag) {
    return (IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag");
  }

  /**
   * A default false is filled only when the parameter is absent or null; any value the caller
   * gave, true included, is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("removeTag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the p0 attribute written during rendering, the string form of the tag
        // converted back to an entity; when that yields null the handler stops without untagging,
        // calling back or refreshing.
        Entity tag = (Entity) HtmlComponentUtil.getParameter(0, Entity.class);
        if (tag == null) {
          return;
        }
        tagImpl(tag).untag(issue(), tag);
        // The callback runs after the untag and before the refresh is requested, so it sees the
        // issue without the tag.
        _FunctionTypes._void_P0_E0 tagRemoved = (_FunctionTypes._void_P0_E0) getTemplateParameters().get("tagRemoved");
        if (tagRemoved != null) {
          tagRemoved.invoke();
        }
        Widget.addCommandResponseSafe(TagsPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(TagsPanel_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("tags")});
    // Recorded before the early return, so a refresh can find the element whether the panel
    // renders hidden or full.
    setRefreshElementId(elementId);
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    Entity issue = issue();
    Entity me = me();
    // The tag list is read for the current user and this issue on each render.
    List<Entity> tags = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getExplicitTags(me, issue);
    String css = (String) getTemplateParameters().get("css");
    TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    builderContext.appendIndent();
    builderContext.append("<div class=\"tag-list");
    // For example css "compact" gives class="tag-list compact"; null or empty adds nothing.
    if (css != null && css.length() > 0) {
      builderContext.append(" ");
      builderContext.append(HtmlStringUtil.html(css));
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("tags")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One span per tag in list order; an empty list still writes the outer div with its id.
    for (Entity tag : tags) {
      String name = (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null);
      builderContext.appendIndent();
      builderContext.append("<span class=\"tag\">");
      builderContext.append("<a class=\"tag__name\" href=\"");
      builderContext.append(HtmlStringUtil.html(tagImpl(tag).getUrlUnsafe(null, null, tag)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(name));
      builderContext.append("</a>");
      // Checked per tag, so the remove button may appear on some tags and not on others.
      if (tagImpl(tag).canTagUntagIssue(issue, me, tag)) {
        builderContext.append("<a cn=\"");
        builderContext.append(getRefPath("removeTag"));
        builderContext.append("\" p0=\"");
        // convert.toString(tag) is the form the click handler converts back with getParameter(0,
        // Entity.class).
        builderContext.append(HtmlStringUtil.html(convert.toString(tag)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" class=\"tag__remove\" title=\"");
        // The tag name fills {name} in the localized title, so a tag "ui" gets a title naming
        // "ui".
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TagsPanel.Remove_tag_{name}", name)));
        builderContext.append("\" href=\"javascript:void(0)\">&#215;</a>");
      }
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
