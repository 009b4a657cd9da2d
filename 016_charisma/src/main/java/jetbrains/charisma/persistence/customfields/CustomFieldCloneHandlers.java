/*
 * Holds two separately set lists of replace handlers, one single-project and one multi-project.
 * Each getter returns the very list its setter stored, or null if the setter was never called.
 */
package jetbrains.charisma.persistence.customfields;

import java.util.List;

public class CustomFieldCloneHandlers {
  private List<CustomFieldReplaceHandler> myHandlers;
  private List<CustomFieldMultiProjectReplaceHandler> myMultiProjectHandlers;

  public List<CustomFieldReplaceHandler> getHandlers() {
    return myHandlers;
  }

  public void setHandlers(List<CustomFieldReplaceHandler> handlers) {
    myHandlers = handlers;
  }

  public List<CustomFieldMultiProjectReplaceHandler> getMultiProjectHandlers() {
    return myMultiProjectHandlers;
  }

  public void setMultiProjectHandlers(List<CustomFieldMultiProjectReplaceHandler> multiProjectHandlers) {
    myMultiProjectHandlers = multiProjectHandlers;
  }

}
