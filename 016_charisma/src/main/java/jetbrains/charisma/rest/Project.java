/*
 * Builds a read-only REST view of a project entity. The constructor reads the name, short name,
 * description, import flag and a versions string, plus three Sub lists: subsystems, assignee
 * logins and assignee full names. The lists come from RestUtil and are copied into ArrayLists, so
 * every read happens inside the caller's transaction. The no-arg constructor leaves all fields
 * unset for deserializers.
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

@XmlRootElement(name = "project")
@XmlType(name = "Project")
public class Project {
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
  /**
   * All three lists use the element name "sub". Only their wrapper elements (subsystems,
   * assigneesLogin, assigneesFullName) tell them apart in the output.
   */
  @XmlElementWrapper(name = "subsystems")
  @XmlElement(name = "sub")
  private List<Sub> sub;
  @XmlElementWrapper(name = "assigneesLogin")
  @XmlElement(name = "sub")
  private List<Sub> sub1;
  @XmlElementWrapper(name = "assigneesFullName")
  @XmlElement(name = "sub")
  private List<Sub> sub2;

  public Project() {
  }

  public Project(Entity project) {
    this.versions = evalVersions(project);
    this.name = evalName(project);
    this.shortName = evalShortName(project);
    this.description = evalDescription(project);
    this.isImporting = evalIsImporting(project);
    this.sub = ListSequence.fromListWithValues(new ArrayList<Sub>(), this.evalSubsystems(project));
    this.sub1 = ListSequence.fromListWithValues(new ArrayList<Sub>(), this.evalAssigneeLogins(project));
    this.sub2 = ListSequence.fromListWithValues(new ArrayList<Sub>(), this.evalAssigneeFullNames(project));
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

  /**
   * Named getIsImporting to match the isImporting attribute.
   */
  public boolean getIsImporting() {
    return isImporting;
  }

  public List<Sub> getSub() {
    return sub;
  }

  public List<Sub> getSub1() {
    return sub1;
  }

  public List<Sub> getSub2() {
    return sub2;
  }

  private String evalVersions(Entity project) {
    return RestUtil.getProjectVersions(project);
  }

  private String evalName(Entity project) {
    // A missing name falls back to IssueFolderImpl.getNullName(). A missing shortName or
    // description below falls back to null.
    return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalShortName(Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
  }

  private String evalDescription(Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "description", String.class, null);
  }

  private boolean evalIsImporting(Entity project) {
    // The Boolean is unboxed into a primitive, so the project must have needsToContinueImport set.
    return (Boolean) PrimitiveAssociationSemantics.get(project, "needsToContinueImport", Boolean.class, null);
  }

  private List<Sub> evalSubsystems(Entity project) {
    return RestUtil.getProjectSubsystems(project);
  }

  private List<Sub> evalAssigneeLogins(Entity project) {
    return RestUtil.getProjectAssigneeLogins(project);
  }

  private List<Sub> evalAssigneeFullNames(Entity project) {
    return RestUtil.getProjectAssigneeFullNames(project);
  }
}
