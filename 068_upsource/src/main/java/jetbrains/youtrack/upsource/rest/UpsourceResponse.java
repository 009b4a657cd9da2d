/*
 * Response envelope carrying either an error or a result.
 */
package jetbrains.youtrack.upsource.rest;

public class UpsourceResponse {
  public UpsourceError error;
  public UpsourceResult result;
}
