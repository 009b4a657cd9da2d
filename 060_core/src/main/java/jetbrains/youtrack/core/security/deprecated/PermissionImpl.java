/*
 * Defines the fixed set of permissions as persistent enum constants for the DNQ entity type
 * Permission. Each constant pairs an entity class name with an Operation constant and two
 * localization keys. Every constant's update callback passes these to updateConstructor, which
 * fills the fields only while the entity is still new, so values already stored stay as they are.
 * The container lists the constants and declares the Operation enum as a dependency, and run
 * registers both this object and the container with DnqUtils under the Permission type name. The
 * read methods then turn a stored entity back into its localized names, class name, operation and
 * constant name.
 */
package jetbrains.youtrack.core.security.deprecated;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for Permission entities; it holds no instance fields, so every accessor works
 * on the Entity passed in rather than on this object.
 */
public class PermissionImpl extends BasePersistentClassImpl {

  /**
   * Key that run uses when registering this class and its enum container with DnqUtils; it matches
   * the Permission string passed to each constant and to getPersistentClassInstance in getName.
   */
  private static String __ENTITY_TYPE__ = "Permission";
  /**
   * Must stay declared above the constants: Java runs static initializers in textual order, so a
   * constant declared before it would receive null as its container.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    @Override
    public EnumConst[] getAll() {
      // Builds a fresh array on each call from the static fields, so it is complete only once
      // class initialization has finished; before that, later constants are still null. A new
      // constant must be added here as well as declared below, or the container will not report
      // it.
      return new EnumConst[]{READ_ISSUE, PRIVATE_READ_ISSUE, UPDATE_ISSUE, CREATE_ISSUE, DELETE_ISSUE, LINK_ISSUE, CREATE_ATTACHMENT_ISSUE, UPDATE_ATTACHMENT_ISSUE, DELETE_ATTACHMENT_ISSUE, PRIVATE_UPDATE_ISSUE, CREATE_COMMENT, READ_COMMENT, UPDATE_COMMENT, DELETE_COMMENT, UPDATE_NOT_OWN_COMMENT, DELETE_NOT_OWN_COMMENT, READ_HIDDEN_STUFF, READ_USER, UPDATE_USER, CREATE_USER, DELETE_USER, READ_ROLE, UPDATE_ROLE, CREATE_ROLE, DELETE_ROLE, CREATE_PROJECT, READ_PROJECT, UPDATE_PROJECT, DELETE_PROJECT, ADMIN_UPDATE_APP, ADMIN_READ_APP, READ_PROFILE, READ_NOT_OWN_PROFILE, UPDATE_PROFILE, UPDATE_NOT_OWN_PROFILE, CREATE_WATCH_FOLDER, UPDATE_WATCH_FOLDER, DELETE_WATCH_FOLDER, SHARE_WATCH_FOLDER, READ_USERGROUP, CREATE_USERGROUP, UPDATE_USERGROUP, DELETE_USERGROUP, VIEW_WATCHERS, UPDATE_WATCHERS, VIEW_VOTERS, READ_WORK_ITEM, UPDATE_WORK_ITEM, UPDATE_NOT_OWN_WORK_ITEM, CREATE_NOT_OWN_WORK_ITEM};
    }

    @Override
    public EnumConst.Container[] getReferencedEnums() {
      // Names the Operation enum as a dependency because each update callback below stores an
      // Operation entity obtained through an OperationImpl constant's get().
      return new EnumConst.Container[]{OperationImpl.__CONTAINER__};
    }

    // Empty, because the constants are already created by the static field initializers of this
    // class.
    @Override
    public void initStaticVariables() {
    }
  };
  /**
   * Each constant follows this pattern: its name, the entity type, the shared container, and an
   * update that passes updateConstructor a target class name, an Operation entity and two
   * localization keys. For READ_ISSUE, a new entity ends up with persistentClass Issue, the READ
   * operation, and the keys youtrack.permission.read_issue and
   * youtrack.permission.read_issue_lowercased.
   */
  public static final EnumConst READ_ISSUE = new EnumConst("READ_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.READ.get(), "youtrack.permission.read_issue", "youtrack.permission.read_issue_lowercased", instance);
    }
  };

  /**
   * Uses the same Issue class as READ_ISSUE but the PRIVATE_READ operation, so the two differ only
   * in the stored operation and keys.
   */
  public static final EnumConst PRIVATE_READ_ISSUE = new EnumConst("PRIVATE_READ_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.PRIVATE_READ.get(), "youtrack.permission.private_read_issue", "youtrack.permission.private_read_issue_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_ISSUE = new EnumConst("UPDATE_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.UPDATE.get(), "youtrack.permission.update_issue", "youtrack.permission.update_issue_lowercased", instance);
    }
  };

  public static final EnumConst CREATE_ISSUE = new EnumConst("CREATE_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.CREATE.get(), "youtrack.permission.create_issue", "youtrack.permission.create_issue_lowercased", instance);
    }
  };

  public static final EnumConst DELETE_ISSUE = new EnumConst("DELETE_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.DELETE.get(), "youtrack.permission.delete_issue", "youtrack.permission.delete_issue_lowercased", instance);
    }
  };

  public static final EnumConst LINK_ISSUE = new EnumConst("LINK_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.LINK.get(), "youtrack.permission.link_issue", "youtrack.permission.link_issue_lowercased", instance);
    }
  };

  /**
   * The three attachment constants target IssueAttachment rather than Issue while still using the
   * generic CREATE, UPDATE and DELETE operations; only the class name separates them from
   * CREATE_ISSUE and its siblings.
   */
  public static final EnumConst CREATE_ATTACHMENT_ISSUE = new EnumConst("CREATE_ATTACHMENT_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueAttachment", OperationImpl.CREATE.get(), "youtrack.permission.create_attachment_issue", "youtrack.permission.create_attachment_issue_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_ATTACHMENT_ISSUE = new EnumConst("UPDATE_ATTACHMENT_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueAttachment", OperationImpl.UPDATE.get(), "youtrack.permission.update_attachment_issue", "youtrack.permission.update_attachment_issue_lowercased", instance);
    }
  };

  public static final EnumConst DELETE_ATTACHMENT_ISSUE = new EnumConst("DELETE_ATTACHMENT_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueAttachment", OperationImpl.DELETE.get(), "youtrack.permission.delete_attachment_issue", "youtrack.permission.delete_attachment_issue_lowercased", instance);
    }
  };

  /**
   * Keeps Issue as its class with the PRIVATE_UPDATE operation; it sits after the attachment
   * constants both here and in getAll.
   */
  public static final EnumConst PRIVATE_UPDATE_ISSUE = new EnumConst("PRIVATE_UPDATE_ISSUE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.PRIVATE_UPDATE.get(), "youtrack.permission.private_update_issue", "youtrack.permission.private_update_issue_lowercased", instance);
    }
  };

  /**
   * The comment constants all store IssueComment as the class, so a check that matches on class
   * name and operation tells them apart from the Issue constants with the same operation.
   */
  public static final EnumConst CREATE_COMMENT = new EnumConst("CREATE_COMMENT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.CREATE.get(), "youtrack.permission.create_comment", "youtrack.permission.create_comment_lowercased", instance);
    }
  };

  public static final EnumConst READ_COMMENT = new EnumConst("READ_COMMENT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.READ.get(), "youtrack.permission.read_comment", "youtrack.permission.read_comment_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_COMMENT = new EnumConst("UPDATE_COMMENT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.UPDATE.get(), "youtrack.permission.update_comment", "youtrack.permission.update_comment_lowercased", instance);
    }
  };

  public static final EnumConst DELETE_COMMENT = new EnumConst("DELETE_COMMENT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.DELETE.get(), "youtrack.permission.delete_comment", "youtrack.permission.delete_comment_lowercased", instance);
    }
  };

  /**
   * The not-own comment variants keep IssueComment and switch only the operation, to
   * UPDATE_NOT_OWN here and DELETE_NOT_OWN in the next constant.
   */
  public static final EnumConst UPDATE_NOT_OWN_COMMENT = new EnumConst("UPDATE_NOT_OWN_COMMENT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.UPDATE_NOT_OWN.get(), "youtrack.permission.update_not_own_comment", "youtrack.permission.update_not_own_comment_lowercased", instance);
    }
  };

  public static final EnumConst DELETE_NOT_OWN_COMMENT = new EnumConst("DELETE_NOT_OWN_COMMENT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueComment", OperationImpl.DELETE_NOT_OWN.get(), "youtrack.permission.delete_not_own_comment", "youtrack.permission.delete_not_own_comment_lowercased", instance);
    }
  };

  /**
   * Uses READ_HIDDEN on Issue, and its localization keys end in read_hidden rather than repeating
   * the constant name, so the keys cannot be derived from the constant name.
   */
  public static final EnumConst READ_HIDDEN_STUFF = new EnumConst("READ_HIDDEN_STUFF", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.READ_HIDDEN.get(), "youtrack.permission.read_hidden", "youtrack.permission.read_hidden_lowercased", instance);
    }
  };

  /**
   * The user constants pair the User class with the generic READ, UPDATE, CREATE and DELETE
   * operations; the role, project and user group constants below follow the same shape with their
   * own class names.
   */
  public static final EnumConst READ_USER = new EnumConst("READ_USER", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("User", OperationImpl.READ.get(), "youtrack.permission.read_user", "youtrack.permission.read_user_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_USER = new EnumConst("UPDATE_USER", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("User", OperationImpl.UPDATE.get(), "youtrack.permission.update_user", "youtrack.permission.update_user_lowercased", instance);
    }
  };

  public static final EnumConst CREATE_USER = new EnumConst("CREATE_USER", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("User", OperationImpl.CREATE.get(), "youtrack.permission.create_user", "youtrack.permission.create_user_lowercased", instance);
    }
  };

  public static final EnumConst DELETE_USER = new EnumConst("DELETE_USER", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("User", OperationImpl.DELETE.get(), "youtrack.permission.delete_user", "youtrack.permission.delete_user_lowercased", instance);
    }
  };

  public static final EnumConst READ_ROLE = new EnumConst("READ_ROLE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Role", OperationImpl.READ.get(), "youtrack.permission.read_role", "youtrack.permission.read_role_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_ROLE = new EnumConst("UPDATE_ROLE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Role", OperationImpl.UPDATE.get(), "youtrack.permission.update_role", "youtrack.permission.update_role_lowercased", instance);
    }
  };

  public static final EnumConst CREATE_ROLE = new EnumConst("CREATE_ROLE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Role", OperationImpl.CREATE.get(), "youtrack.permission.create_role", "youtrack.permission.create_role_lowercased", instance);
    }
  };

  public static final EnumConst DELETE_ROLE = new EnumConst("DELETE_ROLE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Role", OperationImpl.DELETE.get(), "youtrack.permission.delete_role", "youtrack.permission.delete_role_lowercased", instance);
    }
  };

  public static final EnumConst CREATE_PROJECT = new EnumConst("CREATE_PROJECT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Project", OperationImpl.CREATE.get(), "youtrack.permission.create_project", "youtrack.permission.create_project_lowercased", instance);
    }
  };

  public static final EnumConst READ_PROJECT = new EnumConst("READ_PROJECT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Project", OperationImpl.READ.get(), "youtrack.permission.read_project", "youtrack.permission.read_project_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_PROJECT = new EnumConst("UPDATE_PROJECT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Project", OperationImpl.UPDATE.get(), "youtrack.permission.update_project", "youtrack.permission.update_project_lowercased", instance);
    }
  };

  public static final EnumConst DELETE_PROJECT = new EnumConst("DELETE_PROJECT", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Project", OperationImpl.DELETE.get(), "youtrack.permission.delete_project", "youtrack.permission.delete_project_lowercased", instance);
    }
  };

  /**
   * Both application constants attach to ApplicationMetaData with the ADMIN operation and are told
   * apart by their localization keys.
   */
  public static final EnumConst ADMIN_UPDATE_APP = new EnumConst("ADMIN_UPDATE_APP", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("ApplicationMetaData", OperationImpl.ADMIN.get(), "youtrack.permission.admin_app", "youtrack.permission.admin_app_lowercased", instance);
    }
  };

  public static final EnumConst ADMIN_READ_APP = new EnumConst("ADMIN_READ_APP", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("ApplicationMetaData", OperationImpl.ADMIN.get(), "youtrack.permission.admin_read_app", "youtrack.permission.admin_read_app_lowercased", instance);
    }
  };

  /**
   * Profile constants target UserProfile; the not-own variants below differ from these only in
   * operation and keys.
   */
  public static final EnumConst READ_PROFILE = new EnumConst("READ_PROFILE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("UserProfile", OperationImpl.READ.get(), "youtrack.permission.read_profile", "youtrack.permission.read_profile_lowercased", instance);
    }
  };

  public static final EnumConst READ_NOT_OWN_PROFILE = new EnumConst("READ_NOT_OWN_PROFILE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("UserProfile", OperationImpl.READ_NOT_OWN.get(), "youtrack.permission.read_not_own_profile", "youtrack.permission.read_not_own_profile_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_PROFILE = new EnumConst("UPDATE_PROFILE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("UserProfile", OperationImpl.UPDATE.get(), "youtrack.permission.update_profile", "youtrack.permission.update_profile_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_NOT_OWN_PROFILE = new EnumConst("UPDATE_NOT_OWN_PROFILE", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("UserProfile", OperationImpl.UPDATE_NOT_OWN.get(), "youtrack.permission.update_not_own_profile", "youtrack.permission.update_not_own_profile_lowercased", instance);
    }
  };

  /**
   * Watch folder constants target WatchFolder; SHARE_WATCH_FOLDER is the only constant in this
   * class that uses the SHARE operation.
   */
  public static final EnumConst CREATE_WATCH_FOLDER = new EnumConst("CREATE_WATCH_FOLDER", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("WatchFolder", OperationImpl.CREATE.get(), "youtrack.permission.create_watch_folder", "youtrack.permission.create_watch_folder_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_WATCH_FOLDER = new EnumConst("UPDATE_WATCH_FOLDER", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("WatchFolder", OperationImpl.UPDATE.get(), "youtrack.permission.update_watch_folder", "youtrack.permission.update_watch_folder_lowercased", instance);
    }
  };

  public static final EnumConst DELETE_WATCH_FOLDER = new EnumConst("DELETE_WATCH_FOLDER", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("WatchFolder", OperationImpl.DELETE.get(), "youtrack.permission.delete_watch_folder", "youtrack.permission.delete_watch_folder_lowercased", instance);
    }
  };

  public static final EnumConst SHARE_WATCH_FOLDER = new EnumConst("SHARE_WATCH_FOLDER", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("WatchFolder", OperationImpl.SHARE.get(), "youtrack.permission.share_watch_folder", "youtrack.permission.share_watch_folder_lowercased", instance);
    }
  };

  public static final EnumConst READ_USERGROUP = new EnumConst("READ_USERGROUP", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("UserGroup", OperationImpl.READ.get(), "youtrack.permission.read_usergroup", "youtrack.permission.read_usergroup_lowercased", instance);
    }
  };

  public static final EnumConst CREATE_USERGROUP = new EnumConst("CREATE_USERGROUP", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("UserGroup", OperationImpl.CREATE.get(), "youtrack.permission.create_usergroup", "youtrack.permission.create_usergroup_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_USERGROUP = new EnumConst("UPDATE_USERGROUP", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("UserGroup", OperationImpl.UPDATE.get(), "youtrack.permission.update_usergroup", "youtrack.permission.update_usergroup_lowercased", instance);
    }
  };

  public static final EnumConst DELETE_USERGROUP = new EnumConst("DELETE_USERGROUP", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("UserGroup", OperationImpl.DELETE.get(), "youtrack.permission.delete_usergroup", "youtrack.permission.delete_usergroup_lowercased", instance);
    }
  };

  /**
   * The watcher and voter constants target Issue with operations of their own rather than the
   * generic READ or UPDATE.
   */
  public static final EnumConst VIEW_WATCHERS = new EnumConst("VIEW_WATCHERS", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.VIEW_WATCHERS.get(), "youtrack.permission.view_watchers", "youtrack.permission.view_watchers_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_WATCHERS = new EnumConst("UPDATE_WATCHERS", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.UPDATE_WATCHES.get(), "youtrack.permission.update_watchers", "youtrack.permission.update_watchers_lowercased", instance);
    }
  };

  public static final EnumConst VIEW_VOTERS = new EnumConst("VIEW_VOTERS", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("Issue", OperationImpl.VIEW_VOTERS.get(), "youtrack.permission.view_voters", "youtrack.permission.view_voters_lowercased", instance);
    }
  };

  /**
   * Work item constants target IssueWorkItem and use the generic and not-own operations like the
   * comment constants.
   */
  public static final EnumConst READ_WORK_ITEM = new EnumConst("READ_WORK_ITEM", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueWorkItem", OperationImpl.READ.get(), "youtrack.permission.read_work_item", "youtrack.permission.read_work_item_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_WORK_ITEM = new EnumConst("UPDATE_WORK_ITEM", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueWorkItem", OperationImpl.UPDATE.get(), "youtrack.permission.update_work_item", "youtrack.permission.update_work_item_lowercased", instance);
    }
  };

  public static final EnumConst UPDATE_NOT_OWN_WORK_ITEM = new EnumConst("UPDATE_NOT_OWN_WORK_ITEM", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueWorkItem", OperationImpl.UPDATE_NOT_OWN.get(), "youtrack.permission.update_not_own_work_item", "youtrack.permission.update_not_own_work_item_lowercased", instance);
    }
  };

  /**
   * Last entry of getAll; it stores IssueWorkItem with the CREATE operation and keys named
   * create_not_own_work_item.
   */
  public static final EnumConst CREATE_NOT_OWN_WORK_ITEM = new EnumConst("CREATE_NOT_OWN_WORK_ITEM", "Permission", __CONTAINER__) {
    public final void update(Entity instance) {
      PermissionImpl.updateConstructor("IssueWorkItem", OperationImpl.CREATE.get(), "youtrack.permission.create_not_own_work_item", "youtrack.permission.create_not_own_work_item_lowercased", instance);
    }
  };
  /**
   * Public name of the persistent class, with the same value as __ENTITY_TYPE__.
   */
  public static final String PERSISTENT_CLASS = "Permission";
  private static final String __CLASS_SIMPLE_NAME__ = "Permission";

  /**
   * No-argument constructor; the object takes part in lookups only after run registers it.
   */
  public PermissionImpl() {
  }

  /**
   * Registers this object as the handler for Permission entities and the container as their enum
   * source. getName looks this object up by the same key, so it relies on run having been called
   * first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * Returns the same localized text as getHumanizedName, calling it directly on this object rather
   * than through the registry as getName does.
   */
  public String getVisibleName(Entity instance) {
    return this.getHumanizedName(instance);
  }

  /**
   * Reads the localizationId string property and resolves it through the localizer bean, fetched
   * from ServiceLocator on each call and given no message arguments. For a READ_ISSUE entity the
   * key is youtrack.permission.read_issue.
   */
  public String getHumanizedName(Entity instance) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg((String) PrimitiveAssociationSemantics.get(instance, "localizationId", String.class, null), new Object[0]);
  }

  /**
   * Same lookup as getHumanizedName but keyed by localizationIdForLowercased, for example
   * youtrack.permission.create_project_lowercased for CREATE_PROJECT.
   */
  public String getLowercasedHumanizedName(Entity instance) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg((String) PrimitiveAssociationSemantics.get(instance, "localizationIdForLowercased", String.class, null), new Object[0]);
  }

  /**
   * Returns the entity class name stored by updateConstructor, such as Issue or UserGroup; unlike
   * the localization keys, it is read without a declared type.
   */
  public String getPersistentClass(Entity instance) {
    return (String) PrimitiveAssociationSemantics.get(instance, "persistentClass", null);
  }

  /**
   * Resolves the handler registered for Permission through DnqUtils and asks it for the humanized
   * name, so the result is the localized text of localizationId.
   */
  public String getName(Entity instance) {
    return ((PermissionImpl) DnqUtils.getPersistentClassInstance(instance, "Permission")).getHumanizedName(instance);
  }

  /**
   * Follows the to-one operation link that updateConstructor set and returns the linked Operation
   * entity.
   */
  public Entity getOperation(Entity instance) {
    return AssociationSemantics.getToOne(instance, "operation");
  }

  /**
   * Answers with the enum constant name stored in the __ENUM_CONST_NAME__ property, for example
   * READ_ISSUE, rather than the localized text that getName gives.
   */
  @Override
  public String getDisplayName(Entity instance) {
    super.getDisplayName(instance);
    return (String) PrimitiveAssociationSemantics.get(instance, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Shared body of every constant's update callback. It writes the class name, the operation link
   * and then the two keys, and skips all four together when the entity is not new, so editing a
   * key or operation here changes only entities created afterwards.
   */
  private static void updateConstructor(String persistentClass, Entity operation, String localizationId, String localizationIdForLowercased, Entity instance) {
    // Only a freshly created entity gets the values; an entity already stored keeps every field as
    // it was, even where that differs from the arguments.
    if (EntityOperations.isNew(instance)) {
      PrimitiveAssociationSemantics.set(instance, "persistentClass", persistentClass);
      DirectedAssociationSemantics.setToOne(instance, "operation", operation);
      PrimitiveAssociationSemantics.set(instance, "localizationId", localizationId, String.class);
      PrimitiveAssociationSemantics.set(instance, "localizationIdForLowercased", localizationIdForLowercased, String.class);
    }
  }
}
