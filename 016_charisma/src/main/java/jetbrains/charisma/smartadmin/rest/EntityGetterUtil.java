/*
 * Turns names sent to the REST admin layer into stored entities, permissions or custom field
 * types, and passes each result to ResponseUtil.assertExist with a label, the name and the
 * shouldExist flag. Lookups query the entity store by a property, call finder methods of
 * persistent classes, or search the type manager's list. getUserRole and getField search only
 * within a parent's collection, so the caller must resolve the group or project first. Each method
 * returns the found value, or null when nothing matched and assertExist did not throw.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class EntityGetterUtil {

  public static Entity getRole(String roleName, boolean shouldExist) {
    // Only the first match is taken if several roles share the name, and the result is null when
    // none does, which assertExist then judges against shouldExist.
    Entity role = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", roleName)));
    ResponseUtil.assertExist("Role", role, roleName, shouldExist);
    return role;
  }

  public static Permission getPermission(String permissionName, boolean shouldExist) {
    Permission permission = null;
    try {
      // Enum.valueOf matches the constant name exactly and case-sensitively; a null name throws
      // NullPointerException rather than IllegalArgumentException, so it is not caught here.
      permission = Enum.valueOf(Permission.class, permissionName);
    } catch (IllegalArgumentException e) {
      // unknown name, permission stays null
    }
    ResponseUtil.assertExist("Permission", permission, permissionName, shouldExist);
    return permission;
  }

  public static Entity getUser(String userLogin, boolean shouldExist) {
    Entity user = UserImpl.findUser(userLogin);
    ResponseUtil.assertExist("User", user, userLogin, shouldExist);
    return user;
  }

  public static Entity getUserGroup(String groupName, boolean shouldExist) {
    Entity group = UserGroupImpl.findUserGroup(groupName);
    ResponseUtil.assertExist("Group", group, groupName, shouldExist);
    return group;
  }

  public static Entity getUserRole(Entity group, String roleName, boolean shouldExist) {
    // The group must be a UserGroup entity, because its persistent class is needed to reach
    // getUserRoles.
    Iterable<Entity> roles = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group);
    // The name is matched on the Role linked from each UserRole, so only roles already assigned to
    // this group can be found.
    Entity userRole = QueryOperations.getFirst(QueryOperations.query(roles, "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", roleName), "Role")));
    ResponseUtil.assertExist("Role", userRole, roleName, shouldExist);
    return userRole;
  }

  public static Entity getProject(String projectShortName, boolean shouldExist) {
    Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", projectShortName)));
    ResponseUtil.assertExist("Project", project, projectShortName, shouldExist);
    return project;
  }

  public static Entity getPrototype(String prototypeName, boolean shouldExist) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(prototypeName);
    ResponseUtil.assertExist("Custom field prototype", prototype, prototypeName, shouldExist);
    return prototype;
  }

  public static CustomFieldType getType(final String typeName, boolean shouldExist) {
    // The manager bean is looked up again on every call rather than held in a field.
    CustomFieldTypeManager manager = (CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager");
    // findFirst yields null when no type has the given name, leaving the miss to assertExist.
    CustomFieldType type = ListSequence.fromList(manager.getTypes()).findFirst(new IWhereFilter<CustomFieldType>() {
      public boolean accept(CustomFieldType t) {
        return areEqual(t.getName(), typeName);
      }
    });
    ResponseUtil.assertExist("Custom field type", type, typeName, shouldExist);
    return type;
  }

  public static Entity getField(Entity project, String fieldName, boolean shouldExist) {
    Iterable<Entity> fields = AssociationSemantics.getToMany(project, "fields");
    // The field is matched by its prototype's name, so only fields attached to this project are
    // searched.
    Entity field = QueryOperations.getFirst(QueryOperations.query(fields, "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", fieldName), "CustomFieldPrototype")));
    ResponseUtil.assertExist("Project custom field", field, fieldName, shouldExist);
    return field;
  }

  public static Entity getIssueLinkPrototype(String linkName, boolean shouldExist) {
    Entity prototype = IssueLinkPrototypeImpl.find(linkName);
    ResponseUtil.assertExist("Issue link type", prototype, linkName, shouldExist);
    return prototype;
  }

  private static boolean areEqual(Object a, Object b) {
    // A null-tolerant equality check: two nulls count as equal, and null against a non-null name
    // counts as unequal.
    return (a != null ? a.equals(b) : a == b);
  }

}
