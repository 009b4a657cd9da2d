/*
 * Represents one release channel of a product in the update feed, with six string attributes and a
 * nested build element. UpdateRest reads the status text to pick a channel, and UpdateCheckerImpl
 * takes the url plus the build's message and date from the chosen one. Each eval method returns
 * one constructor argument, except the one for the build, which creates a new build.
 */
package jetbrains.youtrack.maintenance.updates;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "channel")
@XmlType(name = "Channel")
public class Channel {

  @XmlAttribute(name = "id")
  private String id;

  @XmlAttribute(name = "name")
  private String name;

  /**
   * Free text that UpdateRest upper-cases and maps to a ChannelStatus; empty means no status, and
   * text naming no constant makes that lookup throw.
   */
  @XmlAttribute(name = "status")
  private String status;

  /**
   * Download link of the channel; UpdateCheckerImpl passes it on as the place to get the update.
   */
  @XmlAttribute(name = "url")
  private String url;

  @XmlAttribute(name = "feedback")
  private String feedback;

  @XmlAttribute(name = "majorVersion")
  private String majorVersion;

  @XmlElement(name = "build")
  private Build build;

  public Channel() {
  }

  /**
   * downloadUrl is stored as url and feedbackUrl as feedback, matching the attribute names written
   * out.
   */
  public Channel(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    this.id = evalId(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.name = evalName(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.status = evalStatus(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.url = evalUrl(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.feedback = evalFeedback(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.majorVersion = evalMajorVersion(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.build = evalBuild(id, name, status, downloadUrl, feedbackUrl, majorVersion);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getStatus() {
    return status;
  }

  public String getUrl() {
    return url;
  }

  public String getFeedback() {
    return feedback;
  }

  public String getMajorVersion() {
    return majorVersion;
  }

  public Build getBuild() {
    return build;
  }

  private String evalId(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return id;
  }

  private String evalName(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return name;
  }

  private String evalStatus(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return status;
  }

  private String evalUrl(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return downloadUrl;
  }

  private String evalFeedback(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return feedbackUrl;
  }

  private String evalMajorVersion(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return majorVersion;
  }

  /**
   * Builds with a null number and version, so the nested build carries only the date and message
   * computed at construction.
   */
  private Build evalBuild(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return new Build(null, null);
  }
}
