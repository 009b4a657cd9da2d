// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Creates the actions of one URL name (for "/issue/ABC-1" the factory named "Issue"). Factories
 * are beans; the request dispatcher finds them by name, ignoring case.
 */
public abstract class ActionFactory {
  private final String name;

  public ActionFactory(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The action for one request. The first argument is the path element after the factory name
   * (the id of a page, or the name of an action); may answer null when there is no such action.
   */
  public abstract ActionController createAction(String idParameterOrActionName, String windowId);
}
