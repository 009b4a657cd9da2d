/*
 * Shows who may see an issue and, for a user allowed to change it, lists the groups that can be
 * chosen as links. canChange() combines the global permission with the issue being a draft or
 * allowing PRIVATE_UPDATE, and its result decides three things: whether the group list is
 * rendered, whether the name child hides its arrow, and whether a click on a group takes effect. A
 * click sends the chosen group entity as parameter p0, stores it as the issue's permitted group
 * and re-renders the component. refreshAndInform lets other code re-render it with a message about
 * the new visibility.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.VisibilityOptionsProviderFactory;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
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
 * Who may see an issue: the name of its permitted group (or users), and for a user who may
 * change it, the groups to choose from (the all-users group lifts the restriction). Parameters:
 * "issue"; "cssClass"; "allowRegularUiUpdate".
 */
public class Visibility_HtmlTemplateComponent extends TemplateComponent {
  public Visibility_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public Visibility_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public Visibility_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "Visibility", params);
  }

  public Visibility_HtmlTemplateComponent() {
    super(null, null, "Visibility");
  }
  /**
   * Precondition: the "issue" parameter holds the issue entity, and every method here reads it
   * through this helper.
   */
  private Entity issue() {
    return (Entity) getTemplateParameters().get("issue");
  }

  /**
   * Both parts must hold: the global isPermittedGroupChangeAllowed check, and either the issue is
   * a draft or the user may PRIVATE_UPDATE it. A draft passes without the PRIVATE_UPDATE check.
   */
  private boolean canChange() {
    Entity issue = issue();
    IssueImpl impl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    return UserGroupImpl.isPermittedGroupChangeAllowed() && (impl.isDraft(issue) || impl.isAccessible(Operation.PRIVATE_UPDATE, issue));
  }

  /**
   * Only defaults allowRegularUiUpdate to false, and this component never reads that value itself.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * The handler is registered on the "selectGroup" widget, the same name whose ref path the group
   * links carry in their cn attribute.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("selectGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Permission is checked again when the click arrives rather than trusting that the link
        // was rendered, so a user who cannot change the group gets no change and no refresh.
        if (!canChange()) {
          return;
        }
        // Parameter 0 is the p0 attribute of the clicked link, which holds the group written with
        // typeConvertManager.toString and is read back here as an Entity.
        Entity group = (Entity) HtmlComponentUtil.getParameter(0, Entity.class);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue(), "Issue")).setPermittedGroup(group, issue());
        // After the permitted group is stored, the whole component is re-rendered, so the selected
        // class and the group name reflect the new value.
        Widget.addCommandResponseSafe(Visibility_HtmlTemplateComponent.this, HtmlTemplate.refresh(Visibility_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Renders the visibility again and tells the user whether the issue is now restricted to a
   * group ("secured") or visible to everybody.
   */
  public void refreshAndInform(boolean secured) {
    // The refresh response is queued before the info message, and the message text is chosen only
    // by the secured flag.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // secured=true selects the restricted-group message, and false selects the
    // visible-to-all-users message.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(secured ? "Visibility.The_issue_is_visible_to_a_restricted_group" : "Visibility.The_issue_is_visible_to_all_users")));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The refresh element id is registered before the hidden check, so a component rendered hidden
    // can still be refreshed through that id.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("visibility")});
    setRefreshElementId(elementId);
    // When tryRenderHidden reports true, it has handled the output and nothing below is written.
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    Entity issue = issue();
    String cssClass = (String) getTemplateParameters().get("cssClass");
    builderContext.appendIndent();
    builderContext.append("<div class=\"visibility");
    // An optional extra CSS class is appended after "visibility", escaped.
    if (cssClass != null) {
      builderContext.append(" ");
      builderContext.append(HtmlStringUtil.html(cssClass));
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("visibility")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"visibility__label\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Visibility.Visible_to")));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // The group name child gets new parameters on every render, and hideArrow is the inverse of
    // canChange().
    Map<String, Object> nameParams = TemplateComponent.newParamsMap();
    nameParams.put("issue", issue);
    nameParams.put("hideArrow", !canChange());
    // The "vgn" child from the previous build is reused and given the new parameters, and a new
    // one is created only when none exists.
    TemplateComponent name = builderContext.getOldChildTemplateComponent("vgn");
    if (name == null) {
      name = new VisibilityGroupName_HtmlTemplateComponent(this, "vgn", nameParams);
    } else {
      name.setTemplateParameters(nameParams);
    }
    name.setRefName("vgn");
    addChildTemplateComponent(name.getTemplateName(), name);
    TemplateComponent.buildTemplateComponent(name, builderContext);
    // canChange() is evaluated again here, so a user without the right sees the label and group
    // name but no list.
    if (canChange()) {
      Entity me = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      Entity current = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPermittedGroup(issue);
      TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
      builderContext.appendIndent();
      builderContext.append("<ul class=\"visibility__groups\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The current user's visibility groups come from the provider in its sorted order, and the
      // second argument is passed as null.
      for (Entity group : ((VisibilityOptionsProviderFactory) ServiceLocator.getBean("visibilityOptionsProviderFactory")).getProvider().getSortedGroupsForVisibility(me, null)) {
        // A group is marked selected if it is the issue's permitted group, or if the issue has
        // none and the group's allUsersGroup flag is TRUE. For example, with no permitted group
        // and groups [all-users group, Developers], only the all-users group is marked.
        // Boolean.TRUE.equals also treats a missing flag as not set.
        boolean selected = EntityOperations.equals(group, current) || (EntityOperations.equals(current, null) && Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)));
        builderContext.appendIndent();
        builderContext.append("<li><a cn=\"");
        builderContext.append(getRefPath("selectGroup"));
        builderContext.append("\" p0=\"");
        // p0 carries the group as text, escaped, and the click handler converts it back to the
        // entity.
        builderContext.append(HtmlStringUtil.html(convert.toString(group)));
        builderContext.append("\"");
        // Extra template parameter attributes are added to every link right after cn and p0.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" class=\"visibility__group");
        builderContext.append(selected ? " visibility__group_selected" : "");
        builderContext.append("\" href=\"javascript:void(0)\">");
        // UserGroupImpl.getAllUsersGroupNameInLocale() is passed as the fourth argument of the
        // name lookup, and the result is escaped.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
        builderContext.append("</a></li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
