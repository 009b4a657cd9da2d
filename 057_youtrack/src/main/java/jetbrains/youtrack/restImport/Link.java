/*
 * Carries one issue link as the issueLink XML element, with the link type name and the ids of the
 * source and target issues as attributes. The no-argument constructor serves XML binding, and the
 * other copies the three values from a stored link. After construction the object only exposes
 * these values, which LinkBean reads when parsing.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.links.persistent.LinkSourceTarget;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "issueLink")
@XmlType(name = "Link")
public class Link {
  @XmlAttribute(name = "typeName")
  private String typeName;
  @XmlAttribute(name = "source")
  private String source;
  @XmlAttribute(name = "target")
  private String target;

  public Link() {
  }

  public Link(LinkSourceTarget issueLink) {
    typeName = evalTypeName(issueLink);
    source = evalSource(issueLink);
    target = evalTarget(issueLink);
  }

  public String getTypeName() {
    return typeName;
  }

  public String getSource() {
    return source;
  }

  public String getTarget() {
    return target;
  }

  private String evalTypeName(LinkSourceTarget issueLink) {
    return PrimitiveAssociationSemantics.<String>get(issueLink.linkPrototype(), "name", String.class, null);
  }

  /**
   * The id is read through the Issue persistent class, so both ends must be issue entities.
   */
  private String evalSource(LinkSourceTarget issueLink) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issueLink.source(), "Issue")).getId(issueLink.source());
  }

  private String evalTarget(LinkSourceTarget issueLink) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issueLink.target(), "Issue")).getId(issueLink.target());
  }
}
