/*
 * Ranks channel maturity by declaration order, with EAP lowest and RELEASE highest.
 */
package jetbrains.youtrack.maintenance.updates;

public enum ChannelStatus {
  EAP, BETA, RELEASE;

  /**
   * Accepts newStatus at or above this and, when oldStatus is set, strictly below it; RELEASE
   * therefore accepts only its first RELEASE channel.
   */
  public boolean matches(ChannelStatus newStatus, ChannelStatus oldStatus) {
    if (newStatus == null)
      return false;
    if (newStatus.compareTo(this) < 0)
      return false;
    if (oldStatus == null)
      return true;
    return newStatus.compareTo(oldStatus) < 0;
  }
}
