/*
 * Defines the built-in roles, each with a fixed permission set given to its constructor, a
 * localized name and description, and a hub role key. The sets nest: every OBSERVER permission is
 * in REPORTER, every REPORTER permission is in DEVELOPER, and PROJECT_ADMIN is DEVELOPER plus
 * eight more. SYSTEM_ADMIN takes every Permission constant. Names and descriptions are looked up
 * through the "localizer" bean on each call, so the bean must be registered before they are read,
 * and the text follows its current locale.
 */
package jetbrains.youtrack.core.security;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum DefaultRole {
  /**
   * Grants only reading issues and their comments.
   */
  OBSERVER(Permission.READ_ISSUE, Permission.READ_COMMENT) {
    @Override
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.observer");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.observer.description");
    }

    @Override
    public String getHubRoleKey() {
      return "youtrack-observer";
    }
  },
  /**
   * Adds creating and linking issues, attaching files, managing one's own comments and reading and
   * updating the profile.
   */
  REPORTER(Permission.READ_ISSUE, Permission.CREATE_ISSUE, Permission.LINK_ISSUE, Permission.CREATE_ATTACHMENT_ISSUE,
      Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT, Permission.READ_PROFILE,
      Permission.UPDATE_PROFILE) {
    @Override
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.reporter");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.reporter.description");
    }

    @Override
    public String getHubRoleKey() {
      return "youtrack-reporter";
    }
  },
  /**
   * Extends REPORTER with updating and deleting issues, private issue access, attachment changes,
   * watch folders, work items and viewing voters and watchers.
   */
  DEVELOPER(Permission.CREATE_ATTACHMENT_ISSUE, Permission.UPDATE_ATTACHMENT_ISSUE, Permission.DELETE_ATTACHMENT_ISSUE, Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT, Permission.CREATE_WATCH_FOLDER, Permission.DELETE_WATCH_FOLDER, Permission.SHARE_WATCH_FOLDER, Permission.UPDATE_WATCH_FOLDER, Permission.READ_PROFILE, Permission.UPDATE_PROFILE, Permission.READ_WORK_ITEM, Permission.UPDATE_WORK_ITEM, Permission.CREATE_ISSUE, Permission.UPDATE_ISSUE, Permission.DELETE_ISSUE, Permission.READ_ISSUE, Permission.PRIVATE_READ_ISSUE, Permission.PRIVATE_UPDATE_ISSUE, Permission.LINK_ISSUE, Permission.VIEW_VOTERS, Permission.VIEW_WATCHERS, Permission.UPDATE_WATCHERS) {
    @Override
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.developer");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.developer.description");
    }

    @Override
    public String getHubRoleKey() {
      return "developer";
    }
  },
  /**
   * Adds to DEVELOPER the rights to act on other users' work items, comments and profiles, and to
   * read user groups and read or update projects.
   */
  PROJECT_ADMIN(Permission.CREATE_ATTACHMENT_ISSUE, Permission.UPDATE_ATTACHMENT_ISSUE, Permission.DELETE_ATTACHMENT_ISSUE, Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT, Permission.CREATE_WATCH_FOLDER, Permission.DELETE_WATCH_FOLDER, Permission.SHARE_WATCH_FOLDER, Permission.UPDATE_WATCH_FOLDER, Permission.READ_PROFILE, Permission.UPDATE_PROFILE, Permission.READ_WORK_ITEM, Permission.UPDATE_WORK_ITEM, Permission.UPDATE_NOT_OWN_WORK_ITEM, Permission.CREATE_NOT_OWN_WORK_ITEM, Permission.READ_USERGROUP, Permission.READ_PROJECT, Permission.UPDATE_PROJECT, Permission.UPDATE_NOT_OWN_COMMENT, Permission.DELETE_NOT_OWN_COMMENT, Permission.READ_NOT_OWN_PROFILE, Permission.CREATE_ISSUE, Permission.UPDATE_ISSUE, Permission.DELETE_ISSUE, Permission.READ_ISSUE, Permission.PRIVATE_READ_ISSUE, Permission.PRIVATE_UPDATE_ISSUE, Permission.LINK_ISSUE, Permission.VIEW_VOTERS, Permission.VIEW_WATCHERS, Permission.UPDATE_WATCHERS) {
    @Override
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.project_admin");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.project_admin.description");
    }

    @Override
    public String getHubRoleKey() {
      return "project-admin";
    }
  },
  /**
   * Permission.values() is evaluated when this enum initializes, so this role covers every
   * Permission constant that exists.
   */
  SYSTEM_ADMIN(Permission.values()) {
    @Override
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.admin");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.admin.description");
    }

    @Override
    public String getHubRoleKey() {
      return "system-admin";
    }
  };

  /**
   * Filled once per constant during class initialization and never reassigned; getPermissions
   * hands out this same iterable each time.
   */
  private Iterable<Permission> permissions;

  private DefaultRole(Permission... permissions) {
    this.permissions = Sequence.fromArray(permissions);
  }


  /**
   * Each constant supplies its own message key for the name.
   */
  public abstract String getName();

  public abstract String getDescription();

  /**
   * Each constant returns a fixed key string.
   */
  public abstract String getHubRoleKey();


  public Iterable<Permission> getPermissions() {
    return permissions;
  }

}
