package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.links.persistent.LinkSourceTarget;

/**
 * Export form of issue links: one issueLink element (type name, source and target issue ids) per
 * link, as the link import reads them.
 */
@XmlRootElement(name = "list")
public class LinksList {
  @XmlElements({@XmlElement(name = "issueLink")})
  private List<Link> links = new ArrayList<Link>();

  public LinksList() {
  }

  public LinksList(Iterable<LinkSourceTarget> links) {
    for (LinkSourceTarget link : links) {
      this.links.add(new Link(link));
    }
  }

  public List<Link> getLinks() {
    return links;
  }
}
