/*
 * Snapshots a Project entity into a JAXB-annotated bean that is serialized as a project element
 * carrying only attributes. The entity constructor calls one private eval method per field, each
 * reading a persistent property or link, and stores the result. The getters then return those
 * stored values without touching the entity again. The public no-argument constructor lets JAXB
 * create instances when unmarshalling.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.url.UrlUtil;

@XmlRootElement(
  name = "project"
)
@XmlType(
  name = "ProjectBean"
)
public class ProjectBean {

  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "id"
  )
  private String id;
  @XmlAttribute(
    name = "description"
  )
  private String description;
  @XmlAttribute(
    name = "archived"
  )
  private boolean archived;
  @XmlAttribute(
    name = "lead"
  )
  private String lead;
  @XmlAttribute(
    name = "startingNumber"
  )
  private String startingNumber;
  @XmlAttribute(
    name = "assigneesUrl"
  )
  private String assigneesUrl;
  @XmlAttribute(
    name = "subsystemsUrl"
  )
  private String subsystemsUrl;
  @XmlAttribute(
    name = "buildsUrl"
  )
  private String buildsUrl;
  @XmlAttribute(
    name = "versionsUrl"
  )
  private String versionsUrl;


  public ProjectBean() {
  }


  /**
   * Every field is computed here once, so later changes to the entity do not show up in the bean.
   */
  public ProjectBean(Entity project) {
    this.name = evalName(project);
    this.id = evalId(project);
    this.description = evalDescription(project);
    this.archived = evalArchived(project);
    this.lead = evalLead(project);
    this.startingNumber = evalStartingNumber(project);
    this.assigneesUrl = evalAssigneesUrl(project);
    this.subsystemsUrl = evalSubsystemsUrl(project);
    this.buildsUrl = evalBuildsUrl(project);
    this.versionsUrl = evalVersionsUrl(project);
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public boolean getArchived() {
    return archived;
  }

  public String getLead() {
    return lead;
  }

  public String getStartingNumber() {
    return startingNumber;
  }

  public String getAssigneesUrl() {
    return assigneesUrl;
  }

  public String getSubsystemsUrl() {
    return subsystemsUrl;
  }

  public String getBuildsUrl() {
    return buildsUrl;
  }

  public String getVersionsUrl() {
    return versionsUrl;
  }

  private String evalName(Entity project) {
    // The fallback handed to PrimitiveAssociationSemantics.get comes from
    // IssueFolderImpl.getNullName() rather than null.
    return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalId(Entity project) {
    // The id attribute carries the project's shortName, the same key EntityGetterUtil.getProject
    // uses to look projects up.
    return (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
  }

  private String evalDescription(Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "description", String.class, null);
  }

  private boolean evalArchived(Entity project) {
    Boolean archived = (Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null);
    return (Boolean) archived;
  }

  private String evalLead(Entity project) {
    // Reads the leader link first; '<no user>' is the fallback passed for the login read, which
    // covers a project without a leader entity.
    Entity lead = AssociationSemantics.getToOne(project, "leader");
    return (String) PrimitiveAssociationSemantics.get(lead, "login", String.class, "<no user>");
  }

  private String evalStartingNumber(Entity project) {
    return null;
  }

  private String evalAssigneesUrl(Entity project) {
    // Builds a path from the segments admin, project, the shortName and assignee, with no extra
    // path elements or query parameters; shortName JT gives a path ending in
    // admin/project/JT/assignee. The subsystem, build and version URLs below follow the same shape
    // and change only the last segment.
    return UrlUtil.getRestPathUri("admin", "project", (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), "assignee").addPathElements().addQueryParameters().toString();
  }

  private String evalSubsystemsUrl(Entity project) {
    return UrlUtil.getRestPathUri("admin", "project", (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), "subsystem").addPathElements().addQueryParameters().toString();
  }

  private String evalBuildsUrl(Entity project) {
    return UrlUtil.getRestPathUri("admin", "project", (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), "build").addPathElements().addQueryParameters().toString();
  }

  private String evalVersionsUrl(Entity project) {
    return UrlUtil.getRestPathUri("admin", "project", (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), "version").addPathElements().addQueryParameters().toString();
  }

}
