/*
 * Error code and message returned in place of a result.
 */
package jetbrains.youtrack.upsource.rest;

public class UpsourceError {
  public int code;
  public String message;
}
