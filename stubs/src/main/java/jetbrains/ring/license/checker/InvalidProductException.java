// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license.checker;

public class InvalidProductException extends Exception {
  public InvalidProductException(String message) {
    super(message);
  }
}
