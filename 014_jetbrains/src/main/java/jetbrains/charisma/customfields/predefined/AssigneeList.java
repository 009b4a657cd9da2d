/*
 * Lists a project's assignees for XML or JSON output, together with two links,
 * admin/project/{shortName}/assignee/group and admin/project/{shortName}/assignee/individual,
 * built from the project's short name. The links are filled only when the current user may update
 * the project and stay null otherwise. Each assignee returned by the userFields bean becomes an
 * Assignee built with the same project, and each of those repeats its own permission check.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserFields;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "assigneeList")
@XmlType(name = "AssigneeList")
public class AssigneeList {
  @XmlAttribute(name = "groupsUrl")
  private String groupsUrl;
  @XmlAttribute(name = "individualsUrl")
  private String individualsUrl;
  @XmlElementWrapper(name = "assignees")
  @XmlElement(name = "assignee")
  private List<Assignee> assignee;

  public AssigneeList() {
  }

  public AssigneeList(final Entity project) {
    groupsUrl = evalGroupsUrl(project);
    individualsUrl = evalIndividualsUrl(project);
    // The assignees are copied into a new ArrayList in the order getAssignees yields them.
    assignee = ListSequence.fromListWithValues(new ArrayList<Assignee>(), evalAssignee(project));
  }

  public String getGroupsUrl() {
    return groupsUrl;
  }

  public String getIndividualsUrl() {
    return individualsUrl;
  }

  public List<Assignee> getAssignee() {
    return assignee;
  }

  private String evalGroupsUrl(final Entity project) {
    // Operation.UPDATE for the current user decides whether the groups link is filled; without it
    // the attribute stays null.
    if (((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project)) {
      return UrlUtil.getRestPathUri(new String[]{"admin", "project", ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)), "assignee"}).addPathElements(new String[]{"group"}).addQueryParameters(new QueryParameter[0]).toString();
    } else {
      return null;
    }
  }

  private String evalIndividualsUrl(final Entity project) {
    if (((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project)) {
      // Follows the same permission rule as the groups link and differs only in the last path
      // element, individual.
      return UrlUtil.getRestPathUri(new String[]{"admin", "project", ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)), "assignee"}).addPathElements(new String[]{"individual"}).addQueryParameters(new QueryParameter[0]).toString();
    } else {
      return null;
    }
  }

  private List<Assignee> evalAssignee(final Entity project) {
    // Each Assignee is built eagerly, so its login, individual flag and group list are fixed when
    // this list is constructed.
    return ListSequence.fromListWithValues(new ArrayList<Assignee>(), Sequence.fromIterable(((UserFields) ServiceLocator.getBean("userFields")).getAssignees(project)).select(new ISelector<Entity, Assignee>() {
      public Assignee select(Entity it) {
        return new Assignee(it, project);
      }
    }));
  }
}
