/*
 * Exposes a project entity as a JAXB "project" element whose name and shortName are written as
 * attributes, both read once in the constructor.
 */
package jetbrains.charisma.rest.util;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

@XmlRootElement(
  name = "project"
)
@XmlType(
  name = "Project"
)
public class Project {

  @XmlAttribute(
    name = "name"
  )
  private String name;

  @XmlAttribute(
    name = "shortName"
  )
  private String shortName;

  public Project() {
  }

  public Project(Entity project) {
    this.name = evalName(project);
    this.shortName = evalShortName(project);
  }

  public String getName() {
    return name;
  }

  public String getShortName() {
    return shortName;
  }

  private String evalName(Entity project) {
    // IssueFolderImpl.getNullName() is passed as the default for name, while the default for
    // shortName is null. So only name has a fallback text.
    return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalShortName(Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
  }
}
