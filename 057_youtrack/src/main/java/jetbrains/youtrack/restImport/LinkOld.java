/*
 * Older XML form of an issue link, bound as the link element. It has the same three attributes as
 * Link: a type name and the source and target issue ids. The no-argument constructor serves XML
 * binding, and the other fills the attributes from a stored link's type name and its from and to
 * issues. LinkBean accepts either form.
 */
package jetbrains.youtrack.restImport;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "link")
@XmlType(name = "LinkOld")
public class LinkOld {
  @XmlAttribute(name = "typeName")
  private String typeName;
  @XmlAttribute(name = "source")
  private String source;
  @XmlAttribute(name = "target")
  private String target;

  public LinkOld() {
  }

  public LinkOld(jetbrains.charisma.links.persistent.Link link) {
    typeName = evalTypeName(link);
    source = evalSource(link);
    target = evalTarget(link);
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

  private String evalTypeName(jetbrains.charisma.links.persistent.Link link) {
    return link.getLinkTypeName();
  }

  /**
   * The link's from end becomes the source and its to end the target, each written as the issue's
   * id.
   */
  private String evalSource(jetbrains.charisma.links.persistent.Link link) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getFrom(), "Issue")).getId(link.getFrom());
  }

  private String evalTarget(jetbrains.charisma.links.persistent.Link link) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getTo(), "Issue")).getId(link.getTo());
  }
}
