/*
 * Defines the fixed set of permissions, each pairing a persistent entity class name with an
 * Operation, three localization keys (name, lowercased name, description), a key string and a flag
 * marking it global. Constants are built by one of two constructors: the shorter one derives the
 * key from the constant's own name with a fixed prefix, and the longer one takes an explicit key.
 * The human-readable getters look up the "localizer" bean through ServiceLocator on every call, so
 * they work only once that bean is registered. The class, operation, key and global accessors just
 * return stored values.
 */
package jetbrains.youtrack.core.security;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Constants are grouped by persistent class. The global flag is true for the User, Role, Project,
 * ApplicationMetaData, UserProfile and UserGroup entries, and false for the Issue,
 * IssueAttachment, IssueComment, WatchFolder and IssueWorkItem entries.
 */
public enum Permission {
  /**
   * Built through the six-argument constructor, so its key becomes the prefix plus the constant
   * name, here JetBrains.YouTrack.READ_ISSUE.
   */
  READ_ISSUE("Issue", Operation.READ, "youtrack.permission.read_issue", "youtrack.permission.read_issue_lowercased", "youtrack.permission.View_issues_public_fields_only", false),
  PRIVATE_READ_ISSUE("Issue", Operation.PRIVATE_READ, "youtrack.permission.private_read_issue", "youtrack.permission.private_read_issue_lowercased", "youtrack.permission.View_issue_private_fields", false),
  UPDATE_ISSUE("Issue", Operation.UPDATE, "youtrack.permission.update_issue", "youtrack.permission.update_issue_lowercased", "youtrack.permission.Update_issue_s_public_fields", false),
  CREATE_ISSUE("Issue", Operation.CREATE, "youtrack.permission.create_issue", "youtrack.permission.create_issue_lowercased", "youtrack.permission.Create_new_issue", false),
  DELETE_ISSUE("Issue", Operation.DELETE, "youtrack.permission.delete_issue", "youtrack.permission.delete_issue_lowercased", "youtrack.permission.Delete_issues", false),
  LINK_ISSUE("Issue", Operation.LINK, "youtrack.permission.link_issue", "youtrack.permission.link_issue_lowercased",
             "youtrack.permission.Set_relationships_between_issues", false),
  /**
   * Attachment permissions name IssueAttachment as their class, so they reuse the CREATE, UPDATE
   * and DELETE operations of the issue entries and are told apart from them by class, not by
   * operation.
   */
  CREATE_ATTACHMENT_ISSUE("IssueAttachment", Operation.CREATE, "youtrack.permission.create_attachment_issue", "youtrack.permission.create_attachment_issue_lowercased",
                          "youtrack.permission.Attach_files_or_screenshots_to_issues", false),
  UPDATE_ATTACHMENT_ISSUE("IssueAttachment", Operation.UPDATE, "youtrack.permission.update_attachment_issue",
                          "youtrack.permission.update_attachment_issue_lowercased", "youtrack.permission.Modify_files_attached_to_issue_and_modify_attachment_visibility", false),
  DELETE_ATTACHMENT_ISSUE("IssueAttachment", Operation.DELETE, "youtrack.permission.delete_attachment_issue",
                          "youtrack.permission.delete_attachment_issue_lowercased", "youtrack.permission.Delete_files_attached_to_issues", false),
  PRIVATE_UPDATE_ISSUE("Issue", Operation.PRIVATE_UPDATE, "youtrack.permission.private_update_issue", "youtrack.permission.private_update_issue_lowercased",
                       "youtrack.permission.Update_issue_private_fields", false),
  CREATE_COMMENT("IssueComment", Operation.CREATE, "youtrack.permission.create_comment", "youtrack.permission.create_comment_lowercased", "youtrack.permission.Comment_issues", false),
  READ_COMMENT("IssueComment", Operation.READ, "youtrack.permission.read_comment", "youtrack.permission.read_comment_lowercased", "youtrack.permission.View_issues_comments", false),
  UPDATE_COMMENT("IssueComment", Operation.UPDATE, "youtrack.permission.update_comment", "youtrack.permission.update_comment_lowercased", "youtrack.permission.Edit_own_comments",
                 false),
  DELETE_COMMENT("IssueComment", Operation.DELETE, "youtrack.permission.delete_comment", "youtrack.permission.delete_comment_lowercased", "youtrack.permission.Delete_own_comments",
                 false),
  UPDATE_NOT_OWN_COMMENT("IssueComment", Operation.UPDATE_NOT_OWN, "youtrack.permission.update_not_own_comment", "youtrack.permission.update_not_own_comment_lowercased",
                         "youtrack.permission.Edit_comments_posted_by_other_users", false),
  DELETE_NOT_OWN_COMMENT("IssueComment", Operation.DELETE_NOT_OWN, "youtrack.permission.delete_not_own_comment", "youtrack.permission.delete_not_own_comment_lowercased",
                         "youtrack.permission.Delete_comments_posted_by_other_users", false),
  /**
   * Uses Operation.READ_HIDDEN on the Issue class; like the other entries before the global block,
   * it carries no explicit key and is not global.
   */
  READ_HIDDEN_STUFF("Issue", Operation.READ_HIDDEN, "youtrack.permission.read_hidden", "youtrack.permission.read_hidden_lowercased", "youtrack.permission.read_hidden_description",
                    false),
  //global permissions
  READ_USER("User", Operation.READ, "youtrack.permission.read_user", "youtrack.permission.read_user_lowercased",
            "youtrack.permission.View_the_list_of_registered_user_accounts_and_their_access_rights", "jetbrains.jetpass.user-read", true),
  /**
   * Entries with a seventh string argument use the longer constructor, so the key is exactly that
   * string, here jetbrains.jetpass.user-update, with no prefix added.
   */
  UPDATE_USER("User", Operation.UPDATE, "youtrack.permission.update_user", "youtrack.permission.update_user_lowercased",
              "youtrack.permission.Modify_roles_and_group_memberships_for_user_accounts_ban_and_merge_user_accounts", "jetbrains.jetpass.user-update", true),
  CREATE_USER("User", Operation.CREATE, "youtrack.permission.create_user", "youtrack.permission.create_user_lowercased", "youtrack.permission.Create_new_user",
              "jetbrains.jetpass.user-create", true),
  DELETE_USER("User", Operation.DELETE, "youtrack.permission.delete_user", "youtrack.permission.delete_user_lowercased", "youtrack.permission.Delete_user_accounts",
              "jetbrains.jetpass.user-delete", true),
  READ_ROLE("Role", Operation.READ, "youtrack.permission.read_role", "youtrack.permission.read_role_lowercased", "youtrack.permission._View_the_list_of_roles",
            "jetbrains.jetpass.role-read", true),
  UPDATE_ROLE("Role", Operation.UPDATE, "youtrack.permission.update_role", "youtrack.permission.update_role_lowercased", "youtrack.permission.Modify_role_properties",
              "jetbrains.jetpass.role-update", true),
  CREATE_ROLE("Role", Operation.CREATE, "youtrack.permission.create_role", "youtrack.permission.create_role_lowercased", "youtrack.permission._Create_new_role",
              "jetbrains.jetpass.role-create", true),
  DELETE_ROLE("Role", Operation.DELETE, "youtrack.permission.delete_role", "youtrack.permission.delete_role_lowercased", "youtrack.permission.Delete_role",
              "jetbrains.jetpass.role-delete", true),
  CREATE_PROJECT("Project", Operation.CREATE, "youtrack.permission.create_project", "youtrack.permission.create_project_lowercased", "youtrack.permission.Create_new_project",
                 "jetbrains.jetpass.project-create", true),
  READ_PROJECT("Project", Operation.READ, "youtrack.permission.read_project", "youtrack.permission.read_project_lowercased", "youtrack.permission.View_project_properties",
               "jetbrains.jetpass.project-read", true),
  UPDATE_PROJECT("Project", Operation.UPDATE, "youtrack.permission.update_project", "youtrack.permission.update_project_lowercased",
                 "youtrack.permission.Edit_project_properties_Unlocks_Silent_Apply_button_in_command_dialog", "jetbrains.jetpass.project-update", true),
  DELETE_PROJECT("Project", Operation.DELETE, "youtrack.permission.delete_project", "youtrack.permission.delete_project_lowercased", "youtrack.permission.Delete_project",
                 "jetbrains.jetpass.project-delete", true),

  /**
   * Both ApplicationMetaData entries carry Operation.ADMIN, so the pair of class and operation
   * does not pick out one constant; telling them apart means comparing the constants or their
   * keys, jetbrains.jetpass.low-level-read versus jetbrains.jetpass.low-level.
   */
  ADMIN_READ_APP("ApplicationMetaData", Operation.ADMIN, "youtrack.permission.admin_read_app", "youtrack.permission.admin_read_app_lowercased",
                 "youtrack.permission.admin_read_app", "jetbrains.jetpass.low-level-read", true),
  /**
   * Its name key is admin_app and its description key is a separate message, whereas
   * ADMIN_READ_APP passes the same key for name and description.
   */
  ADMIN_UPDATE_APP("ApplicationMetaData", Operation.ADMIN, "youtrack.permission.admin_app", "youtrack.permission.admin_app_lowercased",
                   "youtrack.permission.Manage_low-level_administrative_actions_like_integrations_with_third-party_services_and_database_backup", "jetbrains.jetpass.low-level", true),

  //user permissions
  READ_PROFILE("UserProfile", Operation.READ, "youtrack.permission.read_profile", "youtrack.permission.read_profile_lowercased", "youtrack.permission.View_own_profile",
               "jetbrains.jetpass.profile-readSelf", true),
  /**
   * Marked global but given no explicit key, so unlike its neighbours READ_PROFILE and
   * UPDATE_PROFILE its key is derived: JetBrains.YouTrack.READ_NOT_OWN_PROFILE.
   * UPDATE_NOT_OWN_PROFILE below follows the same pattern.
   */
  READ_NOT_OWN_PROFILE("UserProfile", Operation.READ_NOT_OWN, "youtrack.permission.read_not_own_profile", "youtrack.permission.read_not_own_profile_lowercased",
                       "youtrack.permission.View_profile_of_any_user", true),
  UPDATE_PROFILE("UserProfile", Operation.UPDATE, "youtrack.permission.update_profile", "youtrack.permission.update_profile_lowercased", "youtrack.permission.Update_own_profile",
                 "jetbrains.jetpass.profile-updateSelf", true),
  UPDATE_NOT_OWN_PROFILE("UserProfile", Operation.UPDATE_NOT_OWN, "youtrack.permission.update_not_own_profile",
                         "youtrack.permission.update_not_own_profile_lowercased", "youtrack.permission.Update_profile_of_any_user_Allows_editing_and_deleting_any_tag_and_saved_search_on_user_s_profile_page", true),
  /**
   * Watch folder entries are not global and use derived keys, for example
   * JetBrains.YouTrack.CREATE_WATCH_FOLDER.
   */
  CREATE_WATCH_FOLDER("WatchFolder", Operation.CREATE, "youtrack.permission.create_watch_folder", "youtrack.permission.create_watch_folder_lowercased",
                      "youtrack.permission.Create_tag_saved_search_or_report", false),
  UPDATE_WATCH_FOLDER("WatchFolder", Operation.UPDATE, "youtrack.permission.update_watch_folder", "youtrack.permission.update_watch_folder_lowercased",
                      "youtrack.permission.Allows_editing_shared_tag_or_saved_search_if_user_belongs_to_shared_group", false),
  DELETE_WATCH_FOLDER("WatchFolder", Operation.DELETE, "youtrack.permission.delete_watch_folder", "youtrack.permission.delete_watch_folder_lowercased",
                      "youtrack.permission.Delete_own_tag_or_saved_search", false),
  SHARE_WATCH_FOLDER("WatchFolder", Operation.SHARE, "youtrack.permission.share_watch_folder", "youtrack.permission.share_watch_folder_lowercased",
                     "youtrack.permission.Share_own_tag_or_saved_search_for_other_users", false),
  //usergroup permissions
  READ_USERGROUP("UserGroup", Operation.READ, "youtrack.permission.read_usergroup", "youtrack.permission.read_usergroup_lowercased",
                 "youtrack.permission._View_the_list_of_user_groups", "jetbrains.jetpass.group-read", true),
  CREATE_USERGROUP("UserGroup", Operation.CREATE, "youtrack.permission.create_usergroup", "youtrack.permission.create_usergroup_lowercased",
                   "youtrack.permission._Create_new_user_groups", "jetbrains.jetpass.group-create", true),
  UPDATE_USERGROUP("UserGroup", Operation.UPDATE, "youtrack.permission.update_usergroup", "youtrack.permission.update_usergroup_lowercased",
                   "youtrack.permission.Modify_properties_of_user_groups", "jetbrains.jetpass.group-update", true),
  DELETE_USERGROUP("UserGroup", Operation.DELETE, "youtrack.permission.delete_usergroup", "youtrack.permission.delete_usergroup_lowercased",
                   "youtrack.permission.Delete_user_groups", "jetbrains.jetpass.group-delete", true),

  /**
   * VIEW_WATCHERS, UPDATE_WATCHERS and VIEW_VOTERS each use an operation of their own on the Issue
   * class instead of reusing READ or UPDATE.
   */
  VIEW_WATCHERS("Issue", Operation.VIEW_WATCHERS, "youtrack.permission.view_watchers", "youtrack.permission.view_watchers_lowercased",
                "youtrack.permission.View_the_list_of_users_who_are_watching_an_issue_available_in_full_issue_view", false),
  UPDATE_WATCHERS("Issue", Operation.UPDATE_WATCHES, "youtrack.permission.update_watchers", "youtrack.permission.update_watchers_lowercased",
                  "youtrack.permission.Set_another_user_as_a_watcher_for_an_issue", false),
  VIEW_VOTERS("Issue", Operation.VIEW_VOTERS, "youtrack.permission.view_voters", "youtrack.permission.view_voters_lowercased",
              "youtrack.permission.View_the_list_of_users_who_have_voted_for_an_issue_available_in_full_issue_view", false),
  READ_WORK_ITEM("IssueWorkItem", Operation.READ, "youtrack.permission.read_work_item", "youtrack.permission.read_work_item_lowercased",
                 "youtrack.permission.View_issue_work_items", false),
  UPDATE_WORK_ITEM("IssueWorkItem", Operation.UPDATE, "youtrack.permission.update_work_item", "youtrack.permission.update_work_item_lowercased",
                   "youtrack.permission.Add_and_edit_work_items", false),
  UPDATE_NOT_OWN_WORK_ITEM("IssueWorkItem", Operation.UPDATE_NOT_OWN, "youtrack.permission.update_not_own_work_item",
                           "youtrack.permission.update_not_own_work_item_lowercased", "youtrack.permission.Edit_work_items_created_by_other_users", false),
  /**
   * Its operation is plain CREATE, making it the only IssueWorkItem entry with CREATE; the not-own
   * meaning is carried by its name, its localization keys and its derived key
   * JetBrains.YouTrack.CREATE_NOT_OWN_WORK_ITEM.
   */
  CREATE_NOT_OWN_WORK_ITEM("IssueWorkItem", Operation.CREATE, "youtrack.permission.create_not_own_work_item",
                           "youtrack.permission.create_not_own_work_item_lowercased", "youtrack.permission.Create_work_items_for_other_users", false);

  /**
   * Used by entries without an explicit key. It must delegate first, as Java requires, and then
   * replace the null key. name() is already usable because the Enum superclass has set it, and
   * KEY_PREFIX can be read here because it is a compile-time constant, which enum constructors may
   * reference.
   */
  Permission(String klass, Operation operation, String l10nId, String l10nIdForLowercased, String l10nIdForDescription, boolean global) {
    this(klass, operation, l10nId, l10nIdForLowercased, l10nIdForDescription, null, global);
    // Overwrites the null passed just above; without this line such entries would return null from
    // getKey().
    permissionKey = KEY_PREFIX + name();
  }

  /**
   * Stores every value as given. permissionKey is null here only when called from the shorter
   * constructor, which sets it right afterwards.
   */
  Permission(String klass, Operation operation, String l10nId, String l10nIdForLowercased, String l10nIdForDescription, String permissionKey, boolean global) {
    this.operation = operation;
    this.persistentClass = klass;
    this.localizationId = l10nId;
    this.localizationIdForLowercased = l10nIdForLowercased;
    this.localizationIdForDescription = l10nIdForDescription;
    this.permissionKey = permissionKey;
    this.global = global;
  }

  /**
   * Gives the same result as getHumanizedName and getName; all three resolve localizationId.
   */
  public String getVisibleName() {
    return getHumanizedName();
  }

  public String getHumanizedName() {
    // Fetches the localizer bean by name on every call with no caching and passes an empty
    // argument array, so the message is resolved without parameters.
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg(localizationId, new Object[0]);
  }

  /**
   * Same lookup as getHumanizedName, but using the lowercased-name key.
   */
  public String getLowercasedHumanizedName() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg(localizationIdForLowercased, new Object[0]);
  }

  /**
   * For ADMIN_READ_APP the description key equals the name key, so this returns the same text as
   * getHumanizedName for that entry.
   */
  public String getHumanizedDescription() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg(localizationIdForDescription, new Object[0]);
  }


  /**
   * Returns the entity class name as a plain string such as Issue or UserGroup, not a Class
   * object.
   */
  public String getPersistentClass() {
    return persistentClass;
  }

  /**
   * Returns the localized name, not the enum identifier; use name() to get a value such as
   * READ_ISSUE.
   */
  public String getName() {
    return getHumanizedName();
  }

  /**
   * Every field is assigned only in the constructor. Only persistentClass is declared final, but
   * nothing in this enum changes the others after construction.
   */
  private Operation operation;
  private final String persistentClass;
  private String localizationId;
  private String localizationIdForLowercased;
  private String localizationIdForDescription;
  /**
   * Holds either the explicit key from the longer constructor or KEY_PREFIX plus the constant
   * name.
   */
  private String permissionKey;
  private boolean global;
  /**
   * Prefix for derived keys; as a compile-time constant, it may be read inside the enum
   * constructor, unlike ordinary static fields.
   */
  private static final String KEY_PREFIX = "JetBrains.YouTrack.";


  /**
   * The same Operation appears on several permissions with different classes; READ, for example,
   * is used by Issue, IssueComment, User, Role, Project, UserProfile, UserGroup and IssueWorkItem
   * entries.
   */
  public Operation getOperation() {
    return operation;
  }

  /**
   * Keys come in two forms, JetBrains.YouTrack. plus the constant name for derived ones and the
   * explicit jetbrains.jetpass strings for the rest, so callers cannot rely on a single prefix.
   */
  public String getKey() {
    return permissionKey;
  }

  /**
   * Reports the flag given at construction. It does not depend on whether the key was explicit:
   * READ_NOT_OWN_PROFILE, for example, is global but has a derived key.
   */
  public boolean isGlobal() {
    return global;
  }
}
