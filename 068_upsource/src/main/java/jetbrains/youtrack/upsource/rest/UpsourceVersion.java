/*
 * Server version string from the version endpoint.
 */
package jetbrains.youtrack.upsource.rest;

public class UpsourceVersion {
  public String server;
}
