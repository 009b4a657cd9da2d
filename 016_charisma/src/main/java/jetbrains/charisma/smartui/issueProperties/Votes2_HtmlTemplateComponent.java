/*
 * Renders an issue's vote counter and vote button, and toggles the current user's vote when the
 * "poll" widget is clicked. Before each render, a handler derives three flags from the "issue"
 * parameter and the current user. renderTemplate reads those flags to pick CSS classes, titles and
 * whether the clickable poll element exists at all. The click handler calls IssueImpl.toggleVote.
 * On success it flushes the transient session, queues a refresh of this component's element and
 * calls an optional "voteChanged" callback; on failure it shows the returned error text. onEnter
 * must default "isAttribute" before rendering unboxes it.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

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

public class Votes2_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when the current user may take back a vote they already gave; set only by the
   * before-render handler.
   */
  private boolean canUnvote;
  /**
   * True when the current user may add a vote; never true together with canUnvote, since both are
   * set from the same hasVote result or both cleared.
   */
  private boolean canVote;
  /**
   * True exactly when neither vote action is possible, for example for the reporter or a guest; it
   * selects the inert markup branch.
   */
  private boolean disabled;

  public Votes2_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent,
    String templateName,
    Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Votes2_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Votes2_HtmlTemplateComponent(
    TemplateActionController templateActionController,
    String templateName,
    Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Votes2_HtmlTemplateComponent(
    TemplateActionController templateActionController,
    TemplateComponent parentTemplateComponent,
    String templateName,
    Map<String, Object> templateParameters) {
    super(
      templateActionController, parentTemplateComponent, templateName,
      templateParameters);
  }

  public Votes2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Votes2", templateParameters);
  }

  public Votes2_HtmlTemplateComponent() {
    super(null, null, "Votes2");
  }

  /**
   * Registers two handlers: one that prepares the vote flags before every render, and one that
   * runs on a click of the "poll" widget.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity i = (Entity) getTemplateParameters().get("issue");
        Entity currentUser = (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
        // Voting is open only if the user is not the issue's reporter, compared with
        // EntityOperations.equals, and the user is not a guest. Otherwise both flags stay false.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(i, "reporter"), currentUser) && !((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
          // With voting open, the existing vote decides the action: a user who already voted gets
          // canUnvote=true, canVote=false, and one who has not gets the reverse.
          boolean hasVote = ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).hasVote(currentUser, i);
          Votes2_HtmlTemplateComponent.this.canUnvote = hasVote;
          Votes2_HtmlTemplateComponent.this.canVote = !hasVote;
        } else {
          Votes2_HtmlTemplateComponent.this.canUnvote = false;
          Votes2_HtmlTemplateComponent.this.canVote = false;
        }
        // Derived after both branches so it always matches the flags: reporter or guest gives
        // false,false and so disabled=true; any other user gives exactly one true flag and
        // disabled=false.
        Votes2_HtmlTemplateComponent.this.disabled = !Votes2_HtmlTemplateComponent.this.canVote && !Votes2_HtmlTemplateComponent.this.canUnvote;
      }
    };
    // The event name comes from the "poll" widget, the same element renderTemplate writes with the
    // poll ref path and id, so that element only exists when the component is not disabled.
    this.addEventHandler(new TemplateEventHandler(getWidget("poll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // toggleVote returns null on success or an error message string; the "issue" parameter is
        // read twice, once to get its IssueImpl and once as the argument.
        String error = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)
          getTemplateParameters()
            .get("issue"), "Issue"))
          .toggleVote((Entity) getTemplateParameters().get("issue"));

        if (error == null) {
          // Flushing first persists the toggled vote before the component is re-rendered and the
          // callback runs.
          DnqUtils.getCurrentTransientSession().flush();

          // HtmlTemplate.refresh re-renders this component; the before-render handler then
          // recomputes the flags, so the button switches between vote and take back.
          Widget.addCommandResponseSafe(Votes2_HtmlTemplateComponent.this, HtmlTemplate.refresh(Votes2_HtmlTemplateComponent.this));

          // "voteChanged" is optional; when present it is cast to a no-argument function and
          // called after the refresh is queued.
          if ((_FunctionTypes._void_P0_E0) getTemplateParameters()
            .get("voteChanged") != null) {
            ((_FunctionTypes._void_P0_E0)
              getTemplateParameters().get("voteChanged")).invoke();
          }
        } else {
          // On failure nothing is flushed or refreshed; only the error message is sent back
          // through the default error display.
          Widget.addCommandResponseSafe(Votes2_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessageDefault(Votes2_HtmlTemplateComponent.this, error));
        }
      }
    }));
  }

  /**
   * renderTemplate casts "isAttribute" to Boolean in several conditions, so a missing value would
   * unbox null and throw; it defaults to false, the standalone button look.
   */
  protected void onEnter() {
    // set default values of system template parameters here
    if (getTemplateParameters().get("isAttribute") == null) {
      getTemplateParameters().put("isAttribute", false);
    }
  }

  protected void renderTemplate(
    Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the "vite" prefix and the issue, and setRefreshElementId
    // registers it so a later refresh replaces this same outer div.
    String id = ParameterUtil.getParameterString(
      "vite",
      (Entity) builderContext.getCurrentTemplateComponent()
        .getTemplateParameters()
        .get("issue"));

    setRefreshElementId(id);

    // If tryRenderHidden handles the component under this id it has produced its output already,
    // and none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    {
      builderContext.append("<div id=\"");
      builderContext.append(
        HtmlStringUtil.html(
          builderContext.checkId(
            "vite",
            (Entity) builderContext.getCurrentTemplateComponent()
              .getTemplateParameters()
              .get("issue"))));

      builderContext.append("\"");
      // The class list is assembled from fixed separators and optional words. For example, with
      // isAttribute=false, canUnvote=true and disabled=false the attribute becomes " poll positive
      // ", and for a reporter with isAttribute=true it becomes "attr-wrapper poll  poll_disabled".
      builderContext.append(" class=\"");
      if ((Boolean)
        (builderContext.getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("isAttribute"))) {
        builderContext.append("attr-wrapper");
      }
      builderContext.append(" poll ");
      if (canUnvote) {
        builderContext.append("positive");
      }
      builderContext.append(" ");
      if (disabled) {
        builderContext.append("poll_disabled");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        // The counter div is tied to the "votesNumber" ref path through its cn attribute, and its
        // id is checked against the full labeled name of that widget and the issue.
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(
          builderContext.getCurrentTemplateComponent()
            .getRefPath("votesNumber"));

        builderContext.append("\"");
        // p0 holds the issue converted to a string by the typeConvertManager bean, escaped for the
        // attribute.
        builderContext.append(" p0=\"");
        builderContext.append(
          HtmlStringUtil.html(
            ((TypeConvertManager)
              ServiceLocator.getBean("typeConvertManager"))
              .toString(
                (Entity) builderContext.getCurrentTemplateComponent()
                  .getTemplateParameters()
                  .get("issue"))));

        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(
          HtmlStringUtil.html(
            builderContext.checkId(
              "id",
              builderContext.getCurrentTemplateComponent()
                .getFullLabeledInputName("votesNumber"),
              (Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateParameters()
                .get("issue"))));

        builderContext.append("\"");
        builderContext.append(" class=\"votes\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        {
          builderContext.append("<span class=\"votes-l\"></span>");
        }
        builderContext.appendNewLine();
        builderContext.appendIndent();
        {
          // The count is the issue's "votes" property read as Integer with no default, escaped
          // before output.
          builderContext.append(
            HtmlStringUtil.html(
              PrimitiveAssociationSemantics.get(
                (Entity) builderContext.getCurrentTemplateComponent()
                  .getTemplateParameters()
                  .get("issue"), "votes", Integer.class, null)));

        }
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Only the enabled branch writes the cn attribute and id for "poll", so only there can a
      // click reach the toggle handler.
      if (!disabled) {
        builderContext.appendIndent();
        {
          builderContext.append("<div");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("poll"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(
            HtmlStringUtil.html(
              builderContext.checkId(
                "id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("poll"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // The tooltip is chosen by the flags: the "Vote for the issue" message when canVote
          // holds, the "Take your vote back" message when canUnvote holds, otherwise an empty
          // title.
          builderContext.append(
            HtmlStringUtil.html(
              canVote
                ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes2.Vote_for_the_issue", builderContext)
                : canUnvote
                ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes2.Take_your_vote_back", builderContext)
                : ""));

          builderContext.append("\"");
          // In standalone mode a voter sees "btn" before voting and "sb-border2" after; in
          // attribute mode neither class is added, leaving just "poller".
          builderContext.append(" class=\"poller ");
          if (!(Boolean) (builderContext.getCurrentTemplateComponent()
            .getTemplateParameters()
            .get("isAttribute"))
            && canUnvote) {
            builderContext.append("sb-border2");
          }
          builderContext.append(" ");
          if (!(Boolean) (builderContext.getCurrentTemplateComponent()
            .getTemplateParameters()
            .get("isAttribute"))
            && !canUnvote) {
            builderContext.append("btn");
          }
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          {
            builderContext.append("<span class=\"poller-btn-ico ");
            if (canUnvote) {
              builderContext.append("voted");
            }
            builderContext.append("\"></span>");
            // Button text appears only outside attribute mode: the "Votes2.Vote" message when the
            // user can vote, otherwise the "Votes2.Voted" message.
            if (!(Boolean) (builderContext.getCurrentTemplateComponent()
              .getTemplateParameters()
              .get("isAttribute"))) {
              if (canVote) {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Votes2.Vote", builderContext);
              } else {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Votes2.Voted", builderContext);
              }
            }
          }
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
        }
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // The disabled version repeats the look of the button but has no cn or id; its title is
        // always the message for voting on an issue you reported, and outside attribute mode its
        // label is the literal "Vote".
        builderContext.appendIndent();
        {
          builderContext.append("<div class=\"");
          if (!(Boolean) (builderContext.getCurrentTemplateComponent()
            .getTemplateParameters()
            .get("isAttribute"))) {
            builderContext.append("btn");
          }
          builderContext.append(" poller\" title=\"");
          builderContext.append(
            HtmlStringUtil.html(
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes2.You_can_t_vote_for_an_issue_that_you_reported", builderContext)));

          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          {
            builderContext.append("<span class=\"poller-btn-ico ");
            if (canUnvote) {
              builderContext.append("voted");
            }
            builderContext.append("\"></span>");
          }
          builderContext.appendNewLine();
          if (!(Boolean) (builderContext.getCurrentTemplateComponent()
            .getTemplateParameters()
            .get("isAttribute"))) {
            builderContext.append("Vote");
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
        }
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }
}
