/*
 * Builds a JAXB-serializable snapshot of a link between two issues. It holds the link's inward
 * role, outward role and type name, plus the ids of the source and target issues. All values are
 * computed once in the Link constructor, and the getters only return them.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.links.persistent.Link;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "issueLink"
)
@XmlType(
  name = "IssueLink"
)
public class IssueLink {
  @XmlAttribute(
    name = "typeInward"
  )
  private String typeInward;
  @XmlAttribute(
    name = "typeOutward"
  )
  private String typeOutward;
  @XmlAttribute(
    name = "typeName"
  )
  private String typeName;
  @XmlAttribute(
    name = "target"
  )
  private String target;
  @XmlAttribute(
    name = "source"
  )
  private String source;

  /**
   * JAXB needs this no-argument constructor; it leaves all five fields null.
   */
  public IssueLink() {
  }

  public IssueLink(Link link) {
    this.typeInward = evalTypeInward(link);
    this.typeOutward = evalTypeOutward(link);
    this.typeName = evalTypeName(link);
    this.target = evalTarget(link);
    this.source = evalSource(link);
  }

  public String getTypeInward() {
    return typeInward;
  }

  public String getTypeOutward() {
    return typeOutward;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getTarget() {
    return target;
  }

  public String getSource() {
    return source;
  }

  private String evalTypeInward(final Link link) {
    return link.getLinkInwardRole();
  }

  private String evalTypeOutward(final Link link) {
    return link.getLinkOutwardRole();
  }

  private String evalTypeName(final Link link) {
    return link.getLinkTypeName();
  }

  private String evalTarget(final Link link) {
    // The target entity is fetched twice: once to obtain the IssueImpl instance registered for
    // "Issue", and once as the argument to its getId, which produces the serialized id string.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getLinkTarget(), "Issue")).getId(link.getLinkTarget());
  }

  private String evalSource(final Link link) {
    // Mirrors evalTarget for the source end, so source and target ids come out in the same form.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getLinkSource(), "Issue")).getId(link.getLinkSource());
  }
}
