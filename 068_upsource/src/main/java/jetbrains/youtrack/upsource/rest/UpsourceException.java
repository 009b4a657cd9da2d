/*
 * Unchecked exception whose message reads "[code]: message", e.g. "[404]: missing".
 */
package jetbrains.youtrack.upsource.rest;

public class UpsourceException extends RuntimeException {
  public UpsourceException(UpsourceError e) {
    super("[" + e.code + "]: " + e.message);
  }
}
