/*
 * Renders a keyboard shortcuts dialog whose visibility is kept in the field shown. showDlg and the
 * click handler of the "close" widget both set that field and queue a refresh of the component.
 * renderTemplate then writes either the full dialog or an empty div marked hidden under the same
 * id. The shortcut rows come from the "keyContainer" bean, each showing a key's presentation and
 * description.
 */
package jetbrains.charisma.smartui.help;

import java.util.Map;

import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStroke;
import jetbrains.mps.webr.htmlComponent.runtime.KeyContainer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The dialog that lists the keyboard shortcuts of the application (bean "keyContainer"), each key
 * with what it does; opened from the header, closed with "close".
 */
public class ShortcutsDialog_HtmlTemplateComponent extends TemplateComponent {
  public ShortcutsDialog_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public ShortcutsDialog_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public ShortcutsDialog_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public ShortcutsDialog_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public ShortcutsDialog_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "ShortcutsDialog", params);
  }

  public ShortcutsDialog_HtmlTemplateComponent() {
    super(null, null, "ShortcutsDialog");
  }

  /**
   * Starts false, so a new dialog renders hidden until showDlg is called; the state lives as long
   * as the component.
   */
  private boolean shown;

  protected void initEventHandlers() {
    // The handler listens for the click event of the widget "close", which is the button that
    // renderTemplate marks with WidgetMarkup.attributes.
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        shown = false;
        // The state is cleared before the refresh is queued, so the refreshed markup is the
        // hidden, empty div.
        Widget.addCommandResponseSafe(ShortcutsDialog_HtmlTemplateComponent.this, HtmlTemplate.refresh(ShortcutsDialog_HtmlTemplateComponent.this));
      }
    }));
  }

  public void showDlg() {
    shown = true;
    // Sets the state before queueing the refresh, so the refreshed markup already includes the
    // dialog contents.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("shortcutsDialog")});
    setRefreshElementId(elementId);
    builderContext.appendIndent();
    builderContext.append("<div class=\"dialog shortcuts-dialog");
    // The outer div is written even when hidden, so its id stays on the page as the element the
    // next refresh replaces.
    if (!shown) {
      builderContext.append(" hidden");
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("shortcutsDialog")})));
    builderContext.append("\">");
    if (shown) {
      builderContext.append("<div class=\"dialog__title\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ShortcutsDialog.Keyboard_shortcuts", new Object[0])));
      builderContext.append("</div><table class=\"shortcuts\">");
      IKeyContainer keys = (IKeyContainer) ServiceLocator.getBean("keyContainer");
      // Only a KeyContainer exposes getKeyStrokes here; any other IKeyContainer gives a table with
      // no rows.
      if (keys instanceof KeyContainer) {
        for (IKeyStroke key : ((KeyContainer) keys).getKeyStrokes()) {
          builderContext.append("<tr><td class=\"shortcuts__key\">");
          builderContext.append(HtmlStringUtil.html(key.getPresentation()));
          builderContext.append("</td><td>");
          builderContext.append(HtmlStringUtil.html(key.getDescription()));
          builderContext.append("</td></tr>");
        }
      }
      builderContext.append("</table><div class=\"dialog__buttons\"><button type=\"button\" class=\"ring-btn\"");
      // Writes the widget attributes of "close" on the button, linking it to the click handler
      // registered in initEventHandlers.
      WidgetMarkup.attributes(builderContext, "close");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ShortcutsDialog.Close", new Object[0])));
      builderContext.append("</button></div>");
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
