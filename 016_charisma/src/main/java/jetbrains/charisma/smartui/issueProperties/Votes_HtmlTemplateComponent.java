/*
 * Renders an issue's vote count, a link to vote or take the vote back, and optionally the list of
 * voters. The current user's abilities, canVote and canUnvote, decide whether the link appears and
 * which label it has. A click calls IssueImpl.toggleVote. An error string is shown as an error
 * message, and success runs the optional "voteChanged" callback before re-rendering. onEnter must
 * set listView before rendering, because the voter list test unboxes it.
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
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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
 * The votes of an issue: the number of votes and, for a user who may vote, the link that votes
 * for the issue or takes the vote back. With "listView" the voters are listed too (to users who
 * may see them). Parameters: "issue"; "voteChanged", run after the current user's vote changed;
 * "listView"; "allowRegularUiUpdate".
 */
public class Votes_HtmlTemplateComponent extends TemplateComponent {
  public Votes_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public Votes_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public Votes_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public Votes_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public Votes_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "Votes", params);
  }

  public Votes_HtmlTemplateComponent() {
    super(null, null, "Votes");
  }
  /**
   * The current user comes from the "currentUser" bean on every call.
   */
  private static Entity me() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  private Entity issue() {
    return (Entity) getTemplateParameters().get("issue");
  }

  /**
   * Views the issue entity through its Issue persistent class, and every vote operation here goes
   * through it.
   */
  private static IssueImpl issueImpl(Entity issue) {
    return (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
  }

  /**
   * listView must not stay null: renderTemplate casts it to Boolean and unboxes it, which would
   * throw NullPointerException. allowRegularUiUpdate is defaulted too, though this component never
   * reads it.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("listView") == null) {
      getTemplateParameters().put("listView", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("toggleVote").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // toggleVote returns null on success, or an error text otherwise.
        String error = issueImpl(issue()).toggleVote(issue());
        // On error the text is escaped and shown, and neither the callback nor the refresh runs,
        // so the old count stays on screen.
        if (error != null) {
          Widget.addCommandResponseSafe(Votes_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Votes_HtmlTemplateComponent.this, HtmlStringUtil.html(error)));
          return;
        }
        // The callback is optional and runs before the refresh response is queued, which lets the
        // caller react to the changed vote in the same request.
        _FunctionTypes._void_P0_E0 voteChanged = (_FunctionTypes._void_P0_E0) getTemplateParameters().get("voteChanged");
        if (voteChanged != null) {
          voteChanged.invoke();
        }
        Widget.addCommandResponseSafe(Votes_HtmlTemplateComponent.this, HtmlTemplate.refresh(Votes_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The issue and current user are read before the hidden check, so the current-user lookup runs
    // even when nothing visible is rendered.
    Entity issue = issue();
    Entity me = me();
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("votes")});
    setRefreshElementId(elementId);
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    // A missing votes property counts as 0.
    Integer votes = (Integer) PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null);
    int count = votes == null ? 0 : votes;
    // Both abilities are computed for the current user and decide the link below.
    boolean canVote = issueImpl(issue).canVote(me, issue);
    boolean canUnvote = issueImpl(issue).canUnvote(me, issue);
    builderContext.appendIndent();
    builderContext.append("<div class=\"votes\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("votes")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"votes__count\" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes.Votes")));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(count));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // The link appears if either ability holds, and canUnvote wins for label and class. For
    // example, canVote=true with canUnvote=false gives "Votes.Vote" and no voted class, while
    // canUnvote=true gives "Votes.Unvote" with votes__toggle_voted whatever canVote is.
    if (canVote || canUnvote) {
      builderContext.appendIndent();
      builderContext.append("<a cn=\"");
      builderContext.append(getRefPath("toggleVote"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("toggleVote")})));
      builderContext.append("\" class=\"votes__toggle");
      builderContext.append(canUnvote ? " votes__toggle_voted" : "");
      builderContext.append("\" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(canUnvote ? "Votes.Unvote" : "Votes.Vote")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // The voter list needs listView and the VIEW_VOTERS permission. Because of the &&
    // short-circuit, the permission is only checked when listView is true.
    if ((Boolean) getTemplateParameters().get("listView") && issueImpl(issue).isAccessible(Operation.VIEW_VOTERS, issue)) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"votes__voters\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // getAllVoters is called with null as its first argument, and each voter is shown by visible
      // name, escaped.
      for (Entity voter : issueImpl(issue).getAllVoters(null, issue)) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"votes__voter\">");
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(voter, "User")).getVisibleName(voter)));
        builderContext.append("</li>");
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
