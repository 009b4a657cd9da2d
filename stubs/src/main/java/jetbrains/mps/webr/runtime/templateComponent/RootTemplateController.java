// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

/**
 * The factory of a page: its actions build the page's component tree.
 */
public abstract class RootTemplateController extends ActionFactory {
  public RootTemplateController(String templateName) {
    super(templateName);
  }
}
