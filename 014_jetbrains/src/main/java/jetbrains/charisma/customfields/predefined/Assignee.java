/*
 * Describes one project assignee for XML or JSON output: the user's login, whether the user is an
 * individual assignee of the project, and which of the project's assignee groups contain the user.
 * The constructor computes all three from the user and project entities. The last two are filled
 * only when the current user may update the project and are null otherwise, so other callers see
 * just the login. JAXB needs the no-argument constructor.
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

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserFields;
import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

@XmlRootElement(name = "assignee")
@XmlType(name = "Assignee")
public class Assignee {
  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "isIndividualAssignee")
  private Boolean isIndividualAssignee;
  @XmlElementWrapper(name = "assignedBy")
  @XmlElement(name = "userGroupRef")
  private List<UserGroupRef> userGroupRef;

  public Assignee() {
  }

  /**
   * All values are computed eagerly here, and each eval method runs the project permission check
   * on its own.
   */
  public Assignee(final Entity assignee, final Entity project) {
    login = evalLogin(assignee, project);
    isIndividualAssignee = evalIsIndividualAssignee(assignee, project);
    userGroupRef = ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), evalUserGroupRef(assignee, project));
  }

  public String getLogin() {
    return login;
  }

  public Boolean getIsIndividualAssignee() {
    return isIndividualAssignee;
  }

  public List<UserGroupRef> getUserGroupRef() {
    return userGroupRef;
  }

  private String evalLogin(final Entity assignee, final Entity project) {
    // A user without a stored login is reported as <no user>.
    return (String) PrimitiveAssociationSemantics.get(assignee, "login", String.class, "<no user>");
  }

  private Boolean evalIsIndividualAssignee(final Entity assignee, final Entity project) {
    // The check uses Operation.UPDATE for the user given by the currentUser bean. When it fails
    // the result is null rather than false, so the attribute carries no value.
    if (((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project)) {
      return QueryOperations.contains(SuppliedFieldsUtil.getIndividualAssignees(project), assignee);
    } else {
      return null;
    }
  }

  private List<UserGroupRef> evalUserGroupRef(final Entity assignee, final Entity project) {
    if (((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project)) {
      // Keeps only the assignee groups whose user set contains this assignee and wraps each as a
      // UserGroupRef. An assignee in none of them gets an empty list, not null.
      return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable((((UserFields) ServiceLocator.getBean("userFields")).getAssigneeGroups(project))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return QueryOperations.contains(((UserGroupImpl) (Object) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsers(it), assignee);
        }
      }).select(new ISelector<Entity, UserGroupRef>() {
        public UserGroupRef select(Entity it) {
          return new UserGroupRef(it);
        }
      }));
    } else {
      return null;
    }
  }
}
