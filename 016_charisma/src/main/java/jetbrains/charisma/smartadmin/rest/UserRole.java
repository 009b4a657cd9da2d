/*
 * Carries one role of a user for the admin REST API as data bound to XML by JAXB: the role name is
 * an attribute, and each project is a nested element with its short name, display name and admin
 * URL. The mapping constructor builds the project list in the iteration order of the map it is
 * given, so the caller's map decides the order of the output. JAXB uses the no-argument
 * constructors to create instances when reading.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A role of a user in the admin REST API: the role name and the projects it is given in.
 */
@XmlRootElement(
  name = "userRole"
)
@XmlType(
  name = "UserRole"
)
public class UserRole {
  @XmlAttribute(
    name = "name"
  )
  private String name;
  /**
   * Written as repeated "project" elements with no wrapper element around them. It stays null when
   * the no-argument constructor is used.
   */
  @XmlElement(
    name = "project"
  )
  private List<ProjectRef> projects;

  public UserRole() {
  }

  /**
   * @param projects project short name to project name
   */
  public UserRole(String name, Map<String, String> projects) {
    this.name = name;
    // A new list is built each time, so later changes to the caller's map do not reach this role.
    // A null map throws NullPointerException in the loop.
    this.projects = new ArrayList<ProjectRef>();
    for (Map.Entry<String, String> project : projects.entrySet()) {
      this.projects.add(new ProjectRef(project.getKey(), project.getValue()));
    }
  }

  public String getName() {
    return name;
  }

  public List<ProjectRef> getProjects() {
    return projects;
  }

  @XmlType(
    name = "UserRoleProjectRef"
  )
  public static class ProjectRef {
    @XmlAttribute(
      name = "id"
    )
    private String id;
    @XmlAttribute(
      name = "name"
    )
    private String name;
    @XmlAttribute(
      name = "url"
    )
    private String url;

    public ProjectRef() {
    }

    public ProjectRef(String id, String name) {
      this.id = id;
      this.name = name;
      // The URL is built from the id, which is the short name, not from the display name.
      this.url = RestAdminUrls.getProjectUrl(id).toString();
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getUrl() {
      return url;
    }
  }
}
