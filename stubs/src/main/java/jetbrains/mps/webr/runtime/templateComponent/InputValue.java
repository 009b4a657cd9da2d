// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

/**
 * The value an input shows, registered with its component under the input's parameter name.
 */
public class InputValue<T> {
  private final T value;
  private String parameterName;

  public InputValue(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public String getParameterName() {
    return parameterName;
  }

  void setParameterName(String parameterName) {
    this.parameterName = parameterName;
  }
}
