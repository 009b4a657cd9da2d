/*
 * Renders the sidebar dropdown that lists the boards (sprint links) of the issue held in the
 * "issue" template parameter, with one escaped link per entry or a localized message when the
 * issue is on no board. Before each render, the links are fetched from the issueBoardsProvider
 * bean into the links field. Both renderTemplate and updateCount read that field. updateCount
 * sends a JavaScript eval response that writes the link count into the element with id
 * boardCounts, the id IssueBoardsTitle also uses for its counter span. reload queues a refresh of
 * this element, fetches the links again and then updates the count.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Collection;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IssueBoardsProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueBoardsList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Sprint links of the current issue, set by beforeRenderHandler and by reload. It must be filled
   * before renderTemplate or updateCount reads it.
   */
  private Collection<IssueBoardsProvider.SprintLink> links;

  public IssueBoardsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueBoardsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueBoardsList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueBoardsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueBoardsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueBoardsList", templateParameters);
  }

  public IssueBoardsList_HtmlTemplateComponent() {
    super(null, null, "IssueBoardsList");
  }

  /**
   * Wires the two entry points that keep links current: the before-render hook and a
   * client-callable event.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Runs before every render, so the list and any later count reflect the boards as of the
        // most recent render.
        links = ((IssueBoardsProvider) ServiceLocator.getBean("issueBoardsProvider")).getSprintLinks((Entity) getTemplateParameters().get("issue"));
      }
    };
    // Exposes updateCount as an event under the path methodCall_updateCount, so the client can ask
    // for the counter to be recomputed without a full re-render.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateCount")) {
      public void handle() {
        updateCount();
      }
    });
  }
  /**
   * Defaults allowRegularUiUpdate to false. updateCount casts this parameter to Boolean and
   * unboxes it, so a missing value would fail there.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Uses the "id" parameter if given, otherwise the full labeled input name for issueBoardsList.
    // It is registered as the refresh element id so a later refresh replaces this element.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueBoardsList")});
    setRefreshElementId(id);
    // When tryRenderHidden handles the render it returns true, and none of the markup below is
    // emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueBoardsList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueBoardsList")})));
    builderContext.append("\"");
    builderContext.append(" class=\"fsi__sidebar-dropdown__list\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Appending an empty string emits only an indented blank line.
    builderContext.append("");
    builderContext.appendNewLine();
    // An empty provider result shows the localized "not on any accessible board" text instead of
    // any entries.
    if (links.isEmpty()) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueBoardsList.Issue_is_not_presented_on_any_accessible_board", builderContext, new Object[]{});
    } else {
      for (IssueBoardsProvider.SprintLink link : links) {
        builderContext.appendIndent();
        builderContext.append("<div title=\"");
        // The link text is HTML-escaped and used twice: as the tooltip here and as the anchor text
        // below.
        builderContext.append(HtmlStringUtil.html(link.getText()));
        builderContext.append("\" class=\"fsi__sidebar-dropdown-boards__list__i\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        // Each board opens in a new browser tab. The URL is escaped like the text.
        builderContext.append(" target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html(link.getUrl()));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(link.getText()));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // Balances the increaseIndent after the outer div opens, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Order matters here. The refresh is queued first, then links is fetched again, so updateCount
   * counts the fresh list rather than the one from the last render.
   */
  public void reload() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    links = ((IssueBoardsProvider) ServiceLocator.getBean("issueBoardsProvider")).getSprintLinks((Entity) getTemplateParameters().get("issue"));
    updateCount();
  }

  public void updateCount() {
    // The script is emitted only when the issue is accessible for READ. Otherwise no response is
    // added and the counter stays as it was.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.READ, (Entity) getTemplateParameters().get("issue"))) {
      // The size is captured in a final local so the anonymous builder below can use it.
      final int count = links.size();
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var size = ");
          builderContext.append(String.valueOf(count));
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // For example, with count 3 the counter text becomes " (3)" when allowRegularUiUpdate is
          // false and "3" when it is true. With count 0 it becomes an empty string in both cases.
          builderContext.append("$(\"#\" + \"boardCounts\").text(size > 0 ?(");
          builderContext.append(Boolean.toString((Boolean) getTemplateParameters().get("allowRegularUiUpdate")));
          builderContext.append(" ?size :' (' + size + ')') :'');");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }
}
