/*
 * Nested commit group holding either further groups or one revision change.
 */
package jetbrains.youtrack.upsource.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class UpsourceCommits {
  public List<UpsourceCommits> commits;
  @XmlElement(name = "revision")
  public UpsourceChange change;
}
