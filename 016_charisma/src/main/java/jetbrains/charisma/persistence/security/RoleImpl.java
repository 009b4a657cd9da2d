/*
 * Persistent logic for the Role entity: creating, naming, logging and deleting roles, and reading
 * or changing a role's permissions. Permissions are kept as links to Permission entities keyed by
 * enum constant name, and the fromDeprecated and toDeprecated helpers convert between those
 * entities and the Permission enum. Roles are looked up by name. A missing role is created, passed
 * to the ring importer and flushed, with a flush before creation too. A querying entity creator
 * builds a role with a given name, optionally matching an existing one by that name.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingImporter;
import jetbrains.youtrack.core.security.DefaultRole;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings(value = {"UnusedDeclaration"})
public class RoleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Role";
  // Role creation and deletion are written to the shared security log.
  private static final Log securityLog = LogFactory.getLog("security");

  public void run() {
    // Registers this object for the Role type; the static constructor depends on this lookup.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);

    return entity;
  }

  public void destructor(Entity _this_) {
    // The log line shows the description in parentheses only when one is stored.
    String descr = PrimitiveAssociationSemantics.getBlobAsString(_this_, "description");
    securityLog.info("role " + PrimitiveAssociationSemantics.get(_this_, "name", String.class, "<no role>") + (descr == null ? " deleted" : " (" + descr + ") deleted"));
    super.destructor(_this_);
  }

  public String getDisplayName(Entity _this_) {
    super.getDisplayName(_this_);
    // The message uses the name as it was before any change in the current session, with a
    // placeholder when no name exists.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Role.role_{role_name}", new Object[]{PrimitiveAssociationSemantics.getOldValue((TransientEntity) _this_, "name", String.class, "<no role>")});
  }

  public void executeBeforeFlushTrigger(Entity _this_) {
    super.executeBeforeFlushTrigger(_this_);
    // Only roles being created in this flush are logged; updates to existing roles are not.
    boolean newInstance = EntityOperations.isNew(_this_);
    if (newInstance) {
      securityLog.info("role " + PrimitiveAssociationSemantics.get(_this_, "name", String.class, "<no role>") + " created");
    }
  }

  public Iterable<Permission> getPermissions(Entity _this_) {
    // Converts the linked Permission entities to enum values in a set, so duplicates collapse.
    return fromDeprecated(AssociationSemantics.getToMany(_this_, "permissions"));
  }

  public boolean hasPermission(Permission permission, Entity _this_) {
    return Sequence.fromIterable(fromDeprecated(AssociationSemantics.getToMany(_this_, "permissions"))).contains(permission);
  }

  public void addPermission(Permission permission, Entity _this_) {
    // The enum value is mapped to its Permission entity first; if no entity has that name, that
    // lookup yields none.
    DirectedAssociationSemantics.createToMany(_this_, "permissions", toDeprecated(permission));
  }

  public void removePermission(Permission permission, Entity _this_) {
    DirectedAssociationSemantics.removeToMany(_this_, "permissions", toDeprecated(permission));
  }

  // Constructors
  public static Entity constructor(String name) {
    return ((RoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Entity findOrCreate(String name) {
    // Creation flushes the session first, then hands the new role to the ring importer. The entity
    // the importer returns, not the constructed one, is flushed and returned.
    Entity role = find(name);
    if (EntityOperations.equals(role, null)) {
      DnqUtils.getCurrentTransientSession().flush();
      role = constructor(name);
      role = ((RingImporter) ServiceLocator.getBean("ringImporter")).importRole(role);
      DnqUtils.getCurrentTransientSession().flush();
    }
    return role;
  }

  public static Entity findOrCreateDeveloper() {
    return findOrCreateDefaultRole(DefaultRole.DEVELOPER);
  }

  public static Entity findOrCreateProjectAdmin() {
    return findOrCreateDefaultRole(DefaultRole.PROJECT_ADMIN);
  }

  private static Entity findOrCreateDefaultRole(DefaultRole defaultRole) {
    String roleName = defaultRole.getName();
    Entity role = find(roleName);
    if (EntityOperations.equals(role, null)) {
      DnqUtils.getCurrentTransientSession().flush();

      role = constructor(roleName);

      // Copies the default role's permission list onto the new role before it is imported, so the
      // imported role already carries them.
      for (Permission perm : Sequence.fromIterable(defaultRole.getPermissions())) {
        ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(perm, role);
      }

      role = ((RingImporter) ServiceLocator.getBean("ringImporter")).importRole(role);
      DnqUtils.getCurrentTransientSession().flush();
    }
    return role;
  }

  public static Entity find(String name) {
    // Gives the first role with this exact name, or none.
    return QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", name)));
  }

  public static Permission fromDeprecated(Entity old) {
    // Enum.valueOf throws IllegalArgumentException when the stored name matches no constant, and
    // NullPointerException when it is absent.
    return Enum.valueOf(Permission.class, PrimitiveAssociationSemantics.get(old, "__ENUM_CONST_NAME__", String.class, null));
  }

  public static Iterable<Permission> fromDeprecated(Iterable<Entity> source) {
    // Collecting into a HashSet drops repeated permissions, and the result keeps no order.
    return SetSequence.fromSetWithValues(new HashSet<Permission>(), Sequence.fromIterable(source).select(new ISelector<Entity, Permission>() {
      public Permission select(Entity deprecated) {
        return fromDeprecated(deprecated);
      }
    }));
  }

  public static Entity toDeprecated(Permission source) {
    // Finds the Permission entity whose stored constant name equals the enum's name.
    return QueryOperations.getFirst(QueryOperations.query(null, "Permission", new PropertyEqual("__ENUM_CONST_NAME__", source.name())));
  }

  public static Iterable<Entity> toDeprecated(Iterable<Permission> source) {
    return Sequence.fromIterable(source).select(new ISelector<Permission, Entity>() {
      public Entity select(Permission r) {
        return toDeprecated(r);
      }
    });
  }

  public static Entity findOrCreate(String name, String[] queriedParams) {
    // The creator is run against the transient entity store from the service locator, using the
    // queried parameters as a set.
    return getEntityCreator(__ENTITY_TYPE__, name, BasePersistentClassImpl.buildSet(queriedParams)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }

  // Custom Entity Creator

  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, String name, final Set<String> queriedParams) {
    // init parent entity creator
    final DnqUtils.QueryingEntityCreator _parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String roleName = name;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        // Matches existing roles by name only when "name" is among the queried parameters;
        // otherwise the parent's query is used unchanged.
        return (queriedParams.contains("name") ? QueryOperations.query(_parent.query(), "Role", new PropertyEqual("name", roleName)) : _parent.query());
      }

      public void created(@NotNull Entity entity) {
        // The parent's creation step runs first, and then the new entity gets the role name.
        _parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", roleName, String.class);
      }
    };
  }
}
