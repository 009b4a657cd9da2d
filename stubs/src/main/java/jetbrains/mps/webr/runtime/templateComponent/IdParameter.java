// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

/**
 * The parameter of an action that comes from the path of its URL (for "/issue/ABC-1", the
 * "issueId" ABC-1).
 */
public class IdParameter {
  private final String name;
  private final String value;

  public IdParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
