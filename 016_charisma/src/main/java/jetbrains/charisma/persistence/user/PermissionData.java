/*
 * Computes one security principal's effective roles and the projects in which each permission
 * applies. Own roles are merged with the cached role sets of the principal's groups. Each role's
 * permissions are expanded into project sets, then into lists ordered like
 * InitParams.sortedProjects. Issue-related permissions then lose their archived projects. Each
 * instance is identified by a handle string built by createHandle, which hashCode relies on.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringInterner;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.core.security.Permission;

class PermissionData extends BasePermissionsData {
  private final Set<Entity> roles;
  private final Set<Entity> userRoles;
  /**
   * Final result, keyed by permission, with lists ordered as sortedProjects; a null value means
   * every granting project was archived.
   */
  private final Map<Permission, List<Entity>> permissionToProject;
  /**
   * Unordered working sets that getProjectsForPermission reads; they keep archived projects.
   */
  private Map<Permission, Set<Entity>> _permissionToProject;
  protected final String handle;

  @Override
  public int hashCode() {
    return handle.hashCode();
  }

  public PermissionData(Set<Entity> ownRoles, Set<Entity> roles, Set<Entity> groups, String handle, InitParams params) {
    this.handle = handle;

    // With no own roles and exactly one group, the group's cached sets are used as they are
    // instead of being merged into new sets.
    if (ownRoles.isEmpty() && groups.size() == 1) {
      Entity group = groups.iterator().next();
      Pair<Set<Entity>, Set<Entity>> pair = params.allGroupsData.get(group.getId().getLocalId());
      if (pair != null) {
        ownRoles = pair.getFirst();
        roles = pair.getSecond();
      }
    } else {
      // When there are no own roles, fresh sets replace both arguments, so a passed-in roles set
      // is discarded. Otherwise the group data is added into the sets the caller passed.
      if (ownRoles.isEmpty()) {
        ownRoles = new HashSet<Entity>();
        roles = new HashSet<Entity>();
      }
      for (Entity group : groups) {
        Pair<Set<Entity>, Set<Entity>> pair = params.allGroupsData.get(group.getId().getLocalId());
        if (pair != null) {
          ownRoles.addAll(pair.getFirst());
          roles.addAll(pair.getSecond());
        }
      }
    }

    this.userRoles = ownRoles;
    this.roles = roles;
    _permissionToProject = new HashMap<Permission, Set<Entity>>();
    this.calculatePermissionToProjects(ownRoles, _permissionToProject, params);
    // Runs only after _permissionToProject is filled, because the getProjectsForPermission
    // override reads that map.
    this.calculateProjectCustomFields(new ProjectCustomFieldsSnapshot());
    Map<Permission, List<Entity>> permissionToProject = new HashMap<Permission, List<Entity>>();
    for (Map.Entry<Permission, Set<Entity>> perm : _permissionToProject.entrySet()) {
      Set<Entity> filter = perm.getValue();
      List<Entity> value = new ArrayList<Entity>(filter.size());
      for (Entity p : params.sortedProjects) {
        if (filter.contains(p)) {
          value.add(p);
        }
      }
      permissionToProject.put(perm.getKey(), value);
    }

    for (Permission issueRelatedPermission : SetSequence.fromSet(params.issueRelatedPermissions)) {
      List<Entity> projectsWithPermission = permissionToProject.get(issueRelatedPermission);
      if (projectsWithPermission == null) {
        continue;
      }
      // containsAll is also true for an empty list, so a permission with no projects maps to null
      // as well. For example, [A(archived)] becomes null, and [A(archived), B] becomes [B].
      if (params.archivedProjects.containsAll(projectsWithPermission)) {
        permissionToProject.put(issueRelatedPermission, null);
      } else {
        for (ListIterator<Entity> listIterator = projectsWithPermission.listIterator(); listIterator.hasNext(); ) {
          Entity project = listIterator.next();
          if (params.archivedProjects.contains(project)) {
            listIterator.remove();
          }
        }
      }
    }
    this.permissionToProject = permissionToProject;
  }

  public Map<Permission, List<Entity>> getPermissionToProject() {
    return permissionToProject;
  }

  public Set<Entity> getUserRoles() {
    return userRoles;
  }

  public Set<Entity> getRoles() {
    return roles;
  }

  /**
   * Builds a union across all user-roles of the projects per permission. A user-role with no
   * linked projects grants its permissions in every project of sortedProjects.
   */
  private void calculatePermissionToProjects(Set<Entity> ownRoles, Map<Permission, Set<Entity>> permissionToProjects, InitParams params) {
    for (Entity ur : ownRoles) {
      for (Entity perm : Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions")))) {
        Permission permissionKey = RoleImpl.fromDeprecated(perm);
        Set<Entity> projects = permissionToProjects.get(permissionKey);
        // A permission whose set already exists and is empty is skipped; it stays empty.
        if (projects != null && projects.isEmpty()) {
          continue;
        }
        if (projects == null) {
          projects = new HashSet<Entity>();
          permissionToProjects.put(permissionKey, projects);
        }
        Iterable<Entity> ur_projects = AssociationSemantics.getToMany(ur, "projects");
        Iterator<Entity> itr = ur_projects.iterator();
        if (itr.hasNext()) {
          do {
            projects.add(itr.next());
          } while (itr.hasNext());
        } else {
          projects.addAll(params.sortedProjects);
        }
      }
    }
  }

  @Override
  protected Set<Entity> getProjectsForPermission(Permission permission) {
    return _permissionToProject.get(permission);
  }

  /**
   * Appends 'r' plus the local id for each role, then 'g' plus the local id for each group. For
   * example, roles 3 and 5 with group 7 give "r3r5g7". The string follows the iteration order and
   * is interned.
   */
  static String createHandle(Iterable<Entity> roles, Iterable<Entity> groups) {
    StringBuilder builder = new StringBuilder(20);
    for (Entity role : roles) {
      builder.append('r').append(role.getId().getLocalId());
    }
    if (groups != null) {
      for (Entity group : groups) {
        builder.append('g').append(group.getId().getLocalId());
      }
    }
    return StringInterner.intern(builder.toString());
  }

  public static class InitParams {
    /**
     * Keyed by group local id. The first set of each pair feeds own roles, and the second feeds
     * roles.
     */
    public LongHashMap<Pair<Set<Entity>, Set<Entity>>> allGroupsData;
    public List<Entity> allProjectCustomFields;
    public List<Entity> sortedProjects;
    public Set<Permission> issueRelatedPermissions;
    public Set<Entity> archivedProjects;
    public Set<Entity> privateFields;

    public InitParams() {
    }
  }
}
