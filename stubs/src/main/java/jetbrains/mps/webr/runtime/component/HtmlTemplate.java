// Stand-in for the webr web framework's component refresh, written from the project's callers.
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Scripts that show a component again as it is now: it is written again and replaces its element
 * in the page.
 */
public class HtmlTemplate {
  private HtmlTemplate() {
  }

  /**
   * Name of the content block with the scripts of components; they run again after a refresh.
   */
  public static final String JAVASCRIPT_CONTENT = "__JAVASCRIPT_CONTENT__";

  /**
   * Writes the component again and replaces its element (the one it set as its refresh element,
   * or its wrapper), then runs the scripts the component wrote. A component without such an
   * element is refreshed with the nearest enclosing component that has one; without any, the page
   * is reloaded.
   */
  public static JsCommandResponse refresh(TemplateComponent component) {
    TemplateComponent target = component;
    while (target != null && target.getRefreshElementId() == null) {
      target = target.getParentTemplateComponent();
    }
    if (target == null) {
      return JsResponseFactory.getJsResponseFactory().getReloadResponse();
    }
    TBuilderContext written = target.renderAgain();
    JsCommandResponse replace = JsResponseFactory.getJsResponseFactory().getReplaceElementResponse(target.getRefreshElementId(), written.getResult());
    String scripts = written.getContentBlock(JAVASCRIPT_CONTENT);
    if (scripts == null || scripts.trim().length() == 0) {
      return replace;
    }
    return new JsCommandResponse(replace.getScript() + "\n" + scripts);
  }

  /**
   * Shows a component that was written hidden.
   */
  public static JsCommandResponse load(TemplateComponent component) {
    component.setHidden(false);
    return refresh(component);
  }

  /**
   * Hides a component, leaving an empty element in its place.
   */
  public static JsCommandResponse unload(TemplateComponent component) {
    component.setHidden(true);
    return refresh(component);
  }
}
