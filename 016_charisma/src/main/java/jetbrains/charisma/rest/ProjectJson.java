/*
 * Builds the full XML/JSON view of one project entity for the project listing: the constructor
 * reads every value from the entity once, through one private eval method per field, and the
 * getters only return the stored copies. Scalar values become attributes of a project element,
 * while subsystems and the two assignee lists become wrapped element lists filled from RestUtil.
 * Nothing is re-read after construction, so the object is a snapshot of the entity at that moment.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

@XmlRootElement(
  name = "project"
)
@XmlType(
  name = "ProjectJson"
)
public class ProjectJson {
  @XmlAttribute(name = "versions")
  private String versions;
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "shortName")
  private String shortName;
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "isImporting")
  private boolean isImporting;
  @XmlElementWrapper(name = "subsystems")
  @XmlElement(name = "subsystem")
  private List<Sub> subsystem;
  @XmlElementWrapper(name = "assigneesLogin")
  @XmlElement(name = "login")
  private List<Sub> login;
  @XmlElementWrapper(name = "assigneesFullName")
  @XmlElement(name = "fullName")
  private List<Sub> fullName;

  /**
   * No-argument constructor for JAXB, which needs one to create the bean; every field stays null
   * or false.
   */
  public ProjectJson() {
  }

  public ProjectJson(Entity project) {
    this.versions = evalVersions(project);
    this.name = evalName(project);
    this.shortName = evalShortName(project);
    this.description = evalDescription(project);
    this.isImporting = evalIsImporting(project);
    // Each list is copied into a fresh ArrayList, so the RestUtil sequences are walked once, at
    // construction, and the bean holds its own list.
    this.subsystem = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalSubsystem(project));
    this.login = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalLogin(project));
    this.fullName = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalFullName(project));
  }

  public String getVersions() {
    return versions;
  }

  public String getName() {
    return name;
  }

  public String getShortName() {
    return shortName;
  }

  public String getDescription() {
    return description;
  }

  public boolean getIsImporting() {
    return isImporting;
  }

  public List<Sub> getSubsystem() {
    return subsystem;
  }

  public List<Sub> getLogin() {
    return login;
  }

  public List<Sub> getFullName() {
    return fullName;
  }

  private String evalVersions(Entity project) {
    return RestUtil.getProjectVersions(project);
  }

  private String evalName(Entity project) {
    // Passes IssueFolderImpl.getNullName() as the fallback for the name read, while the shortName
    // and description reads pass null.
    return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalShortName(Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
  }

  private String evalDescription(Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "description", String.class, null);
  }

  private boolean evalIsImporting(Entity project) {
    // The attribute is exposed as isImporting but comes from the needsToContinueImport property of
    // the entity.
    return (Boolean) PrimitiveAssociationSemantics.get(project, "needsToContinueImport", Boolean.class, null);
  }

  private List<Sub> evalSubsystem(Entity project) {
    return RestUtil.getProjectSubsystems(project);
  }

  private List<Sub> evalLogin(Entity project) {
    return RestUtil.getProjectAssigneeLogins(project);
  }

  private List<Sub> evalFullName(Entity project) {
    return RestUtil.getProjectAssigneeFullNames(project);
  }
}
