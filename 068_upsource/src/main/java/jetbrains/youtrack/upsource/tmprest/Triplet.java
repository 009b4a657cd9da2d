/*
 * JAXB-bound value object holding an Upsource server URL, a project key and an issue id, written
 * as attributes of a "triple" element. The full constructor passes all three inputs to each eval
 * method, and each method returns its own input unchanged, so the fields hold exactly the given
 * values.
 */
package jetbrains.youtrack.upsource.tmprest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "triple")
@XmlType(name = "Triplet")
public class Triplet {
  @XmlAttribute(name = "url")
  private String url;
  @XmlAttribute(name = "projectKey")
  private String projectKey;
  @XmlAttribute(name = "issueKey")
  private String issueKey;

  /**
   * JAXB needs a no-argument constructor to create instances during unmarshalling; fields then
   * stay null until JAXB sets them.
   */
  public Triplet() {
  }

  public Triplet(String url, String projectKey, String issueKey) {
    this.url = evalUrl(url, projectKey, issueKey);
    this.projectKey = evalProjectKey(url, projectKey, issueKey);
    this.issueKey = evalIssueKey(url, projectKey, issueKey);
  }

  public String getUrl() {
    return this.url;
  }

  public String getProjectKey() {
    return this.projectKey;
  }

  public String getIssueKey() {
    return this.issueKey;
  }

  /**
   * All three eval methods receive every argument, but each returns only its own one, so the other
   * arguments have no effect on the result.
   */
  private String evalUrl(String url, String projectKey, String issueKey) {
    return url;
  }

  private String evalProjectKey(String url, String projectKey, String issueKey) {
    return projectKey;
  }

  private String evalIssueKey(String url, String projectKey, String issueKey) {
    return issueKey;
  }

}
