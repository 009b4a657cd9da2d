/*
 * Turns changes to user bundles, user custom field defaults and project-level user custom fields
 * into plain-text entries on the security log. Three static factories each return an EntityAdapter
 * whose add, update and removal hooks build a message from the entity's links and properties and
 * log it. Updates are logged per aspect, only for the links or properties that hasChanges reports
 * on the old entity. Users and groups are rendered by one shared formatter as a bracketed,
 * comma-separated list of logins or group names.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserBundleTypeAuditListener {
  /**
   * Single logger named security, shared by every listener the factories create.
   */
  private static Log securityLog = LogFactory.getLog("security");
  public UserBundleTypeAuditListener() {
  }

  public static String buildUsersRepresentation(Iterable<Entity> values) {
    return buildEntitiesRepresentation(values, new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity user) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(user, "User"), "login", String.class, "<no user>");
      }
    });
  }

  /**
   * Puts a comma before every element except the first, tracked by the first flag, and wraps the
   * result in brackets, so an empty sequence gives [] and a single user gives [u1].
   */
  private static String buildEntitiesRepresentation(Iterable<Entity> values, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> getName) {
    StringBuilder builder = new StringBuilder("[");
    boolean first = true;
    for (Entity value : Sequence.fromIterable(values)) {
      if (!(first)) {
        builder.append(",");
      } else {
        first = false;
      }
      builder.append(getName.invoke(value));
    }
    return builder.append("]").toString();
  }

  public static String buildGroupsRepresentation(Iterable<Entity> values) {
    return buildEntitiesRepresentation(values, new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity group) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(group, "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    });
  }

  /**
   * Listener for UserProjectCustomField entities, which tie a project and a field prototype to a
   * user bundle and default users.
   */
  public static EntityAdapter<Entity> createUserProjectCFListener() {
    return new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        Entity prototype = AssociationSemantics.getToOne(added, "prototype");
        // The prototype is cast to its persistent class so getNameWithId can render the field's
        // name together with its id.
        CustomFieldPrototypeImpl prototypeImpl = (CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
        StringBuilder builder = new StringBuilder();
        // Default users are sorted by the internal element-order property so the log shows them in
        // their stored list order, e.g. bundle B set to field F in project P with default value(s)
        // [u1].
        builder.append("bundle ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "bundle"), "name", String.class, null)).append(" set to field ").append(prototypeImpl.getNameWithId(prototype)).append(" in project ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "project"), "name", String.class, IssueFolderImpl.getNullName())).append(" with default value(s) ").append(buildUsersRepresentation(QueryOperations.query(AssociationSemantics.getToMany(added, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))));
        securityLog.info(builder.toString());
        super.addedSync(added);
      }

      @Override
      public void updatedSync(Entity old, Entity current) {
        // Only a change of defaultUsers is logged here; changing the bundle or project of an
        // existing field writes no entry.
        if (EntityOperations.hasChanges((TransientEntity) old, "defaultUsers")) {
          Entity prototype = AssociationSemantics.getToOne(current, "prototype");
          CustomFieldPrototypeImpl prototypeImpl = (CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
          // Reads from current, so the message shows the default users after the change.
          StringBuilder builder = new StringBuilder("changed default values for field ").append(prototypeImpl.getNameWithId(prototype)).append(" in project ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(current, "project"), "name", String.class, IssueFolderImpl.getNullName())).append(". New default values: ").append(buildUsersRepresentation(QueryOperations.query(AssociationSemantics.getToMany(current, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))));
          securityLog.info(builder.toString());
        }
        super.updatedSync(old, current);
      }
    };
  }

  /**
   * Listener for UsersBundle entities, logging creation with its members, link and name updates,
   * and removal.
   */
  public static EntityAdapter<Entity> createUsersBundleListener() {
    return new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        StringBuilder builder = new StringBuilder();
        builder.append("user bundle with name: ").append((String) PrimitiveAssociationSemantics.get(added, "name", String.class, null)).append(" created with individual users ").append(buildUsersRepresentation(AssociationSemantics.getToMany(added, "individuals"))).append(" and groups ").append(buildGroupsRepresentation(AssociationSemantics.getToMany(added, "groups")));
        securityLog.info(builder.toString());
        super.addedSync(added);
      }

      @Override
      public void updatedSync(Entity old, Entity current) {
        // The three checks are independent, so one update that renames a bundle and changes its
        // users writes two entries.
        if (EntityOperations.hasChanges((TransientEntity) old, "individuals")) {
          // The bundle is named by its old name, so when the same update also renames it these
          // messages still show the previous name.
          securityLog.info("bundle " + (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null) + " individual users changed. New value: " + buildUsersRepresentation(AssociationSemantics.getToMany(current, "individuals")));
        }
        if (EntityOperations.hasChanges((TransientEntity) old, "groups")) {
          securityLog.info("bundle " + (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null) + " groups changed. New value: " + buildGroupsRepresentation(AssociationSemantics.getToMany(current, "groups")));
        }
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
          // Example: renaming bundle A to B logs bundle name A changed to B.
          securityLog.info("bundle name " + (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null) + " changed to " + (String) PrimitiveAssociationSemantics.get(current, "name", String.class, null));
        }
        super.updatedSync(old, current);
      }

      @Override
      public void removedSyncAfterConstraints(Entity removed) {
        // Only the name is logged; the members of the removed bundle are not recorded.
        securityLog.info("bundle with name " + (String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + " removed.");
        super.removedSyncAfterConstraints(removed);
      }
    };
  }

  /**
   * Listener for UserCustomFieldDefaults entities, which hold a field prototype's default bundle,
   * default users and empty-field text.
   */
  public static EntityAdapter<Entity> createBundleFieldDefaultsAuditListener() {
    return new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        // A new defaults entity writes three separate entries, one per aspect, using the same
        // builders as updates.
        securityLog.info(buildBundleMessage(added));
        securityLog.info(buildDefaultsMessage(added));
        securityLog.info(buildEmptyFieldTextMessage(added));
        super.addedSync(added);
      }

      @Override
      public void updatedSync(Entity old, Entity current) {
        // Each aspect is logged only when hasChanges reports it, with the new value read from
        // current.
        if (EntityOperations.hasChanges((TransientEntity) old, "bundle")) {
          securityLog.info(buildBundleMessage(current));
        }
        if (EntityOperations.hasChanges((TransientEntity) old, "defaultValues")) {
          securityLog.info(buildDefaultsMessage(current));
        }
        if (EntityOperations.hasChanges((TransientEntity) old, "nullValueText")) {
          securityLog.info(buildEmptyFieldTextMessage(current));
        }
        super.updatedSync(old, current);
      }

      @Override
      public void removedSyncAfterConstraints(Entity removed) {
        // Reads the prototype link and its name through getOldValue, which gives the values held
        // before the current transaction changed them.
        securityLog.info("defaults are being cleaned for field with name: " + (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) AssociationSemantics.getOldValue((TransientEntity) removed, "prototype"), "name", String.class, null));
      }

      // Writes a fixed entry that names no field.
      public void removedSync(Entity removed) {
        securityLog.info("defaults are cleaned");
      }

      // Example: field F with bundle B gives for field F Default bundle is set to B.
      private String buildBundleMessage(Entity defaults) {
        StringBuilder builder = new StringBuilder("for field ");
        builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null)).append(" Default bundle is set to ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "bundle"), "name", String.class, null));
        return builder.toString();
      }

      // Default users are ordered by the element-order property of defaultValues and the message
      // ends with a period, e.g. for field F default values are set to [u1,u2].
      private String buildDefaultsMessage(Entity defaults) {
        StringBuilder builder = new StringBuilder("for field ");
        builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null)).append(" default values are set to ").append(buildUsersRepresentation(QueryOperations.query(AssociationSemantics.getToMany(defaults, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)))).append(".");
        return builder.toString();
      }

      // Example: field F with empty text T gives for field F default empty field text is set to T.
      private String buildEmptyFieldTextMessage(Entity defaults) {
        StringBuilder builder = new StringBuilder("for field ");
        builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null)).append(" default empty field text is set to ").append((String) PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null)).append(".");
        return builder.toString();
      }
    };
  }
}
