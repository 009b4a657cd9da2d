// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

/**
 * Creates the component of one template; registered as a bean, found by the template name (the
 * factory class name without its "_HtmlTemplateFactory" suffix).
 */
public interface ITemplateFactory {
  TemplateComponent create();

  TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params);
}
