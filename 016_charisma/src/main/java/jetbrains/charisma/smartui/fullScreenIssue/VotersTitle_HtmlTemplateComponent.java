/*
 * Renders the voters heading of an issue view as HTML: an outer div, an inner toggler div, a
 * localized label that embeds a vote counter span, and, when regular UI updates are allowed, a
 * nested Votes component under reference name "v". onEnter runs before rendering; it defaults
 * allowRegularUiUpdate to false and works out whether voters may be viewed. renderTemplate and
 * doBuildComponentTree both read that flag along with the "issue" and "voteChanged" parameters.
 * updateCount queues a JavaScript response that rewrites the counter text in the browser without
 * re-rendering.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VotersTitle_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter from the issue's VIEW_VOTERS access check. It decides whether the toggler gets
   * its caret icon, the yt-action class and the disabled class.
   */
  private boolean viewVotersAccessible;
  public VotersTitle_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public VotersTitle_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public VotersTitle_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public VotersTitle_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public VotersTitle_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "VotersTitle", params);
  }

  public VotersTitle_HtmlTemplateComponent() {
    super(null, null, "VotersTitle");
  }

  protected void onEnter() {
    // The default is needed because the render code unboxes this parameter as a Boolean in several
    // places, and a missing entry would throw NullPointerException there.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Resolves the persistent class of the issue entity to ask whether VIEW_VOTERS is allowed on
    // it. This must run before rendering, because renderTemplate reads the cached result.
    viewVotersAccessible = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isAccessible(Operation.VIEW_VOTERS, ((Entity) getTemplateParameters().get("issue")));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext __builderContext) {
    // The outer div's id is computed once, recorded as the refresh element id, and passed to
    // tryRenderHidden, which can end rendering before any markup is written.
    String __elementId = ParameterUtil.getParameterString("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersTitle")});
    this.setRefreshElementId(__elementId);
    if (this.tryRenderHidden($root, __builderContext, __elementId)) {
      return;
    }
    __builderContext.appendIndent();
    __builderContext.append("<div");
    __builderContext.append(" cn=\"");
    __builderContext.append(((String) __builderContext.getCurrentTemplateComponent().getRefPath("votersTitle")));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersTitle")})));
    __builderContext.append("\"");
    __builderContext.append(">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("<div class=\"");
    // With updates allowed, the inner div is a dropdown toggler, and it gets the _disabled
    // modifier only when VIEW_VOTERS is denied. Without updates, the class attribute holds just a
    // space.
    __builderContext.append(((((Boolean) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) ? "fsi__sidebar-dropdown__list-toggler" : "")));
    __builderContext.append(" ");
    if ((((Boolean) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && !(this.viewVotersAccessible))) {
      __builderContext.append("fsi__sidebar-dropdown__list-toggler_disabled");
    }
    __builderContext.append("\">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    // The caret icon, and the yt-action class on the label below, appear only when both conditions
    // hold: updates are allowed and voters may be viewed.
    if ((((Boolean) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && this.viewVotersAccessible)) {
      __builderContext.appendIndent();
      __builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-right fsi__sidebar-dropdown__list-toggler__icon\"></span>");
      __builderContext.appendNewLine();
    }
    __builderContext.appendIndent();
    __builderContext.append("<span");
    if ((((Boolean) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && this.viewVotersAccessible)) {
      __builderContext.append(" class=\"yt-action\"");
    }
    __builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueTabs.{number}_Voters", __builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __builderContext) {
        __builderContext.append("<span");
        if (((Boolean) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
          __builderContext.append(" class=\"ring-tabs__btn__counter\"");
        }
        __builderContext.append(" id=\"");
        // updateCount's script finds the counter by this same fixed id.
        __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("issueVotersCounter", new Object[0])));
        __builderContext.append("\">");
        if (((Boolean) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
          // In the updates-allowed form the bare count is shown, so 3 votes gives "3", and a count
          // of zero or less gives an empty string.
          __builderContext.append(HtmlStringUtil.html(((PrimitiveAssociationSemantics.<Integer>get((Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null) > 0) ? PrimitiveAssociationSemantics.get((Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null) : "")));
        } else {
          // The plain form wraps a positive count in parentheses with a leading space, so 3 gives
          // " (3)", and 0 shows nothing.
          __builderContext.append(HtmlStringUtil.html(((PrimitiveAssociationSemantics.<Integer>get((Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null) > 0) ? " (" + PrimitiveAssociationSemantics.get((Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null) + ")" : "")));
        }
        __builderContext.append("</span>");
      }
    }});
    __builderContext.append("</span>");
    __builderContext.appendNewLine();
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
    // The nested Votes list is added only when updates are allowed. It gets the same issue and
    // voteChanged callback, with listView and allowRegularUiUpdate both forced to true.
    if (((Boolean) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      Map<String, Object> votes_templateParams = TemplateComponent.newParamsMap();
      votes_templateParams.put("issue", (Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      votes_templateParams.put("voteChanged", (_FunctionTypes._void_P0_E0) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
      votes_templateParams.put("listView", true);
      votes_templateParams.put("allowRegularUiUpdate", true);
      TemplateComponent votes_template;
      TemplateComponent current = __builderContext.getCurrentTemplateComponent();
      if (current != null) {
        String votes_refName = "v";
        // Reuses the child built on an earlier pass under ref name "v" and only swaps its
        // parameters, so the existing component instance is kept; otherwise a new child is
        // created.
        votes_template = __builderContext.getOldChildTemplateComponent(votes_refName);
        if (votes_template == null) {
          votes_template = new Votes_HtmlTemplateComponent(current, votes_refName, votes_templateParams);
        } else {
          votes_template.setTemplateParameters(votes_templateParams);
        }
      } else {
        // With no current component, the child is built detached, with no controller, parent or
        // ref name; the ref name is still set to "v" right after.
        votes_template = new Votes_HtmlTemplateComponent(null, null, null, votes_templateParams);
      }

      votes_template.setRefName("v");
      TemplateComponent parent = __builderContext.getCurrentTemplateComponent();
      if (parent != null) {
        // The child is registered on the parent under its template name and then rendered into the
        // same builder context.
        parent.addChildTemplateComponent(votes_template.getTemplateName(), votes_template);
      }
      TemplateComponent.buildTemplateComponent(votes_template, __builderContext);
    }
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
  }

  /**
   * Builds the same Votes child tree as renderTemplate, under the same condition and with the same
   * parameters, but emits no markup, so the two must stay in sync. Here the child is registered on
   * current inside the current branch, and the detached case uses the constructor that takes only
   * parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext __builderContext) {
    if (((Boolean) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      Map<String, Object> votes_templateParams = TemplateComponent.newParamsMap();
      votes_templateParams.put("issue", (Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      votes_templateParams.put("voteChanged", (_FunctionTypes._void_P0_E0) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
      votes_templateParams.put("listView", true);
      votes_templateParams.put("allowRegularUiUpdate", true);
      TemplateComponent votes_template;
      TemplateComponent current = __builderContext.getCurrentTemplateComponent();
      if (current != null) {
        String votes_refName = "v";
        votes_template = __builderContext.getOldChildTemplateComponent(votes_refName);
        if (votes_template != null) {
          votes_template.setTemplateParameters(votes_templateParams);
        } else {
          votes_template = new Votes_HtmlTemplateComponent(current, votes_refName, votes_templateParams);
        }

        current.addChildTemplateComponent(votes_template.getTemplateName(), votes_template);
      } else {
        votes_template = new Votes_HtmlTemplateComponent(votes_templateParams);
      }
      TemplateComponent.buildComponentTree(votes_template, __builderContext);
    }
  }

  /**
   * Pushes a JavaScript eval response that sets the counter span text to the issue's current votes
   * count, left blank unless the count is positive, which matches the updates-allowed rendering.
   * For example, 5 votes runs "var votes = 5;" and shows "5".
   */
  public void updateCount() {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __builderContext) {
        __builderContext.appendIndent();
        __builderContext.appendIndent();
        __builderContext.append("var votes = ");
        __builderContext.append(String.valueOf(PrimitiveAssociationSemantics.<Integer>get((Entity) getTemplateParameters().get("issue"), "votes", Integer.class, null)));
        __builderContext.append(";");
        __builderContext.appendNewLine();
        __builderContext.appendIndent();
        __builderContext.append("$(\"#\" + \"issueVotersCounter\").text(votes > 0 ?votes :'');");
        __builderContext.appendNewLine();
        __builderContext.appendNewLine();
      }
    }, false, this)));
  }
}
