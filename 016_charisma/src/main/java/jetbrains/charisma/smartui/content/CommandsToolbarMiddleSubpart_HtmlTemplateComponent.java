/*
 * Renders the current user's tags as a list, followed by the file menu child "afm". When a
 * "singleIssue" is given, each tag the user may toggle on it gets an "on" class if it is already
 * set, plus an onclick that fires the "methodCall_toggleTag" event with the tag encoded as a
 * string. The handler turns that string back into an Entity, and toggleTag adds or removes the
 * tag, runs the optional "tagsChanged" callback and refreshes this span. Without a single issue,
 * every tag is listed with no onclick.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The middle of an issue toolbar: the tags of the user, to put on or take off the issue, and the
 * menu to attach files ("afm"). On one issue ("singleIssue") a tag is toggled here on the server
 * and "tagsChanged" is run; on a list the chosen tag goes to the selected issues as a command.
 * Parameters: "singleIssue", "newIssue", "asLinks", "tagsChanged".
 */
public class CommandsToolbarMiddleSubpart_HtmlTemplateComponent extends TemplateComponent {
  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "CommandsToolbarMiddleSubpart", params);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent() {
    super(null, null, "CommandsToolbarMiddleSubpart");
  }

  /**
   * This event path must match the one written into each tag's onclick; "__param__tag" carries the
   * string from TypeConvertManager and is converted back into an Entity.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleTag")) {
      public void handle() {
        toggleTag((Entity) ControllerOperations.getEventParameter("__param__tag", Entity.class));
      }
    });
  }

  private Entity singleIssue() {
    return (Entity) getTemplateParameters().get("singleIssue");
  }

  /**
   * An issue counts as tagged when it is among the tag's "issues" association.
   */
  private static boolean isTagged(Entity issue, Entity tag) {
    return QueryOperations.contains(AssociationSemantics.getToMany(tag, "issues"), issue);
  }

  /**
   * Puts the tag on the single issue, or takes it off when the issue has it.
   */
  private void toggleTag(Entity tag) {
    Entity issue = singleIssue();
    // Nothing happens when there is no single issue or the tag parameter did not resolve to an
    // entity.
    if (EntityOperations.equals(issue, null) || EntityOperations.equals(tag, null)) {
      return;
    }
    // Tagging and untagging go through the tag's IssueTag persistent class.
    IssueTagImpl tagImpl = (IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag");
    if (isTagged(issue, tag)) {
      tagImpl.untag(issue, tag);
    } else {
      tagImpl.tag(issue, tag);
    }
    // The callback is optional and runs after the change, so it sees the new tags.
    _FunctionTypes._void_P0_E0 tagsChanged = (_FunctionTypes._void_P0_E0) getTemplateParameters().get("tagsChanged");
    if (tagsChanged != null) {
      tagsChanged.invoke();
    }
    // Redrawing this span brings the "toolbar__tag_on" classes in line with the new state.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Parameters for the file menu: the single issue and "asLinks". They are built afresh for each
   * render and tree build, so both pass the same values.
   */
  private Map<String, Object> menuParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("singleIssue", singleIssue());
    params.put("asLinks", getTemplateParameters().get("asLinks"));
    return params;
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("commandsToolbarMiddleSubpart")});
    setRefreshElementId(elementId);
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    Entity issue = singleIssue();
    TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    builderContext.appendIndent();
    builderContext.append("<span class=\"toolbar__middle\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("commandsToolbarMiddleSubpart")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"toolbar__tags\"><span class=\"toolbar__tags-title\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbarMiddleSubpart.Tag", new Object[0])));
    builderContext.append("</span><ul class=\"toolbar__tags-list\">");
    // Tags are listed in the order getTagsInMemory(user) returns them.
    for (Entity tag : IssueTagImpl.getTagsInMemory(user)) {
      IssueTagImpl tagImpl = (IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag");
      boolean single = !EntityOperations.equals(issue, null);
      // For a single issue, tags the user may not tag or untag on it are left out; with no single
      // issue, every tag is listed.
      if (single && !tagImpl.canTagUntagIssue(issue, user, tag)) {
        continue;
      }
      builderContext.append("<li class=\"toolbar__tag");
      if (single && isTagged(issue, tag)) {
        builderContext.append(" toolbar__tag_on");
      }
      // The title goes both into data-tag and into the item text, HTML-escaped each time.
      builderContext.append("\" data-tag=\"");
      builderContext.append(HtmlStringUtil.html(tagImpl.getTitle(tag)));
      builderContext.append("\"");
      if (single) {
        builderContext.append(" onclick=\"");
        // Escaped twice: each value as a JavaScript string literal, then the whole script for the
        // HTML attribute.
        builderContext.append(HtmlStringUtil.html("Webr.Event.callMethod(\"" + JsStringUtil.stringLiteral(getEventPath("methodCall_toggleTag")) + "\", {__param__tag: \"" + JsStringUtil.stringLiteral(convert.toString(tag)) + "\"});"));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(tagImpl.getTitle(tag)));
      builderContext.append("</li>");
    }
    builderContext.append("</ul></span>");
    builderContext.appendNewLine();
    // The last argument is true here while rendering and false in doBuildComponentTree; the name
    // "afm" and the parameters are the same in both.
    ChildTemplates.build(this, builderContext, "afm", null, menuParams(), new AddFileMenu_HtmlTemplateFactory(), true);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    // Mirrors the "afm" call in renderTemplate, so the child exists with the same name and
    // parameters when the tree is built.
    ChildTemplates.build(this, builderContext, "afm", null, menuParams(), new AddFileMenu_HtmlTemplateFactory(), false);
  }
}
