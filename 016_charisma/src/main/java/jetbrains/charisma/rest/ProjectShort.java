/*
 * Renders a project entity as a minimal project element carrying only its name and short name,
 * both read once in the constructor; get_AllShort returns a list of these.
 */
package jetbrains.charisma.rest;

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
  name = "ProjectShort"
)
public class ProjectShort {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "shortName")
  private String shortName;

  /**
   * No-argument constructor for JAXB.
   */
  public ProjectShort() {
  }

  public ProjectShort(Entity project) {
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
    // The name read falls back to IssueFolderImpl.getNullName() and the shortName read falls back
    // to null, as in ProjectJson.
    return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalShortName(Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
  }
}
