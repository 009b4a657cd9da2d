/*
 * Renders a span holding two buttons, "attachFile" and "attachImage", with localized labels. The
 * component keeps a visible flag across renders, and the flag adds the "hidden" class. The span's
 * id comes from the component's labeled input name and is set as the refresh target, so setVisible
 * can redraw just this element through HtmlTemplate.refresh. The "asLinks" parameter adds the link
 * style to both buttons.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The toolbar menu to attach a file or an image to the issue ("attachFile", "attachImage"); the
 * page's attach template does the upload. The page hides it while the new issue panel is open.
 * Parameters: "singleIssue", "asLinks".
 */
public class AddFileMenu_HtmlTemplateComponent extends TemplateComponent {
  public AddFileMenu_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public AddFileMenu_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public AddFileMenu_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public AddFileMenu_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public AddFileMenu_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "AddFileMenu", params);
  }

  public AddFileMenu_HtmlTemplateComponent() {
    super(null, null, "AddFileMenu");
  }

  /**
   * Kept on the component across renders and starts true, so the menu shows until
   * setVisible(false) is called.
   */
  private boolean visible = true;

  public boolean isVisible() {
    return visible;
  }

  /**
   * Shows or hides the menu; the page shows the change at once.
   */
  public void setVisible(boolean visible) {
    // A refresh is queued only when the value changes, so repeated calls with the same value send
    // nothing to the page.
    if (this.visible != visible) {
      this.visible = visible;
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The same labeled name "addFileMenu" gives both the refresh id and the id attribute written
    // below, so a refresh replaces exactly this span.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("addFileMenu")});
    setRefreshElementId(elementId);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    // Boolean.TRUE.equals treats a missing or null "asLinks" as false.
    boolean asLinks = Boolean.TRUE.equals(getTemplateParameters().get("asLinks"));
    builderContext.appendIndent();
    builderContext.append("<span class=\"add-file-menu");
    if (!visible) {
      builderContext.append(" hidden");
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("addFileMenu")})));
    builderContext.append("\">");
    builderContext.append("<button type=\"button\" class=\"ring-btn");
    if (asLinks) {
      builderContext.append(" yt-btn_as-link");
    }
    builderContext.append("\"");
    // Writes the WidgetMarkup attributes for "attachFile" into the open button tag, before ">"
    // closes it; the image button below gets "attachImage".
    WidgetMarkup.attributes(builderContext, "attachFile");
    builderContext.append(">");
    // The label is looked up by key and HTML-escaped before it is written.
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("AddFileMenu.Attach_file", new Object[0])));
    builderContext.append("</button><button type=\"button\" class=\"ring-btn");
    if (asLinks) {
      builderContext.append(" yt-btn_as-link");
    }
    builderContext.append("\"");
    WidgetMarkup.attributes(builderContext, "attachImage");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("AddFileMenu.Attach_image", new Object[0])));
    builderContext.append("</button></span>");
    builderContext.appendNewLine();
  }
}
