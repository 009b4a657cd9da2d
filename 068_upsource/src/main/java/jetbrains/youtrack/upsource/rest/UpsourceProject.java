/*
 * Identifier and display name of one project on the server.
 */
package jetbrains.youtrack.upsource.rest;

public class UpsourceProject {
  public String projectId;
  public String projectName;
}
