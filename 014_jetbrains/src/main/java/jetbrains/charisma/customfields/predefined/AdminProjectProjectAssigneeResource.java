/*
 * Serves REST reads of a project's assignee settings under /admin/project/{project}/assignee, as
 * XML or JSON, inside a transaction. The root path returns the whole assignee list and needs only
 * read access to the assignee field. The group and individual subpaths list group or user
 * references and need permission to update the project. Each method first checks that a user is
 * logged in.
 */
package jetbrains.charisma.customfields.predefined;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.UserFields;
import jetbrains.charisma.smartadmin.rest.EntityGetterUtil;
import jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireReadPermissionToProjectFieldSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.charisma.smartadmin.rest.UserRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.security.Permission;

@Path("/admin/project/{project}/assignee")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminProjectProjectAssigneeResource implements Resource {
  public AdminProjectProjectAssigneeResource() {
  }

  @GET
  public AssigneeList get(@PathParam("project") final String projectRef) {
    IsLoggedInSecurityConstraint.check();
    // The field whose read permission is checked is named by the "issueAssignee" bean in the
    // default locale, so the check does not depend on the caller's locale.
    RequireReadPermissionToProjectFieldSecurityConstraint.check(projectRef, ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getFieldName(LocaleUtil.DEFAULT_LOCALE));

    return new AssigneeList(EntityGetterUtil.getProject(projectRef, true));
  }

  @GET
  @Path("/group")
  public List<UserGroupRef> get_Group(@PathParam("project") final String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    // Each assignee group entity from the userFields bean becomes a UserGroupRef, collected into a
    // new ArrayList in the order the groups are returned.
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(((UserFields) ServiceLocator.getBean("userFields")).getAssigneeGroups(EntityGetterUtil.getProject(project, true))).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(final Entity it) {
        return new UserGroupRef(it);
      }
    }));
  }

  @GET
  @Path("/individual")
  public List<UserRef> get_Individual(@PathParam("project") final String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    // Built the same way as the group list, but the individual assignees come from
    // SuppliedFieldsUtil and are wrapped as UserRef.
    return ListSequence.fromListWithValues(new ArrayList<UserRef>(), Sequence.fromIterable(SuppliedFieldsUtil.getIndividualAssignees(EntityGetterUtil.getProject(project, true))).select(new ISelector<Entity, UserRef>() {
      public UserRef select(final Entity it) {
        return new UserRef(it);
      }
    }));
  }
}
