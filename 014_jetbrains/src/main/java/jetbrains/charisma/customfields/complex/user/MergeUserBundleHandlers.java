/*
 * Holds the list of MergeUserBundleHandler callbacks, stored and returned as given, and null until
 * setHandlers is called.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.List;

public class MergeUserBundleHandlers {

  private List<MergeUserBundleHandler> myHandlers;

  public List<MergeUserBundleHandler> getHandlers() {
    return myHandlers;
  }

  public void setHandlers(List<MergeUserBundleHandler> handlers) {
    this.myHandlers = handlers;
  }

}
