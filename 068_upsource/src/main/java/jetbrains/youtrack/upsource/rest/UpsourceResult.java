/*
 * Result fields filled by endpoint: changes and hash, projects, or nested commits.
 */
package jetbrains.youtrack.upsource.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class UpsourceResult {
  @XmlElement(name = "revision")
  public List<UpsourceChange> changes;
  public String hash;
  @XmlElement(name = "project")
  public List<UpsourceProject> projects;

  public List<UpsourceCommits> commits;
}
