package jetbrains.youtrack.integration.build;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A finished build of a build server as the integrations pass it to the build actions.
 */
public class CommonBuildDTO {
  /** The build's id on the server. */
  public long id;
  /** The build number shown to users (e.g. "1.0.123"). */
  public String number;
  /** When the build started (ms). */
  public Long start;
  /** Whether the build succeeded. */
  public boolean successful;
  /** The build configuration the build ran in. */
  public BuildType type;
  /** The branch of the build; null for the default branch. */
  public String branch;
  /** Whether the build ran on the default branch. */
  public boolean defaultBranch;
  /** The ids of the issues that the changes of the build mention. */
  public Set<String> relatedIssues = new LinkedHashSet<String>();

  public CommonBuildDTO(long id, String number, Long start, boolean successful, BuildType type, String branch, boolean defaultBranch) {
    this.id = id;
    this.number = number;
    this.start = start;
    this.successful = successful;
    this.type = type;
    this.branch = branch;
    this.defaultBranch = defaultBranch;
  }

  /**
   * A build configuration: its id and name on the server.
   */
  public static class BuildType {
    public final String id;
    public final String name;

    public BuildType(String id, String name) {
      this.id = id;
      this.name = name;
    }
  }
}
