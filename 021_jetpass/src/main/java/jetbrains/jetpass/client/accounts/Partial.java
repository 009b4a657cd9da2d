/*
 * Names the fields that account clients may request for each entity type, and builds the partials
 * sent as the "fields" parameter. Each entity type is its own BaseField subclass. Because of that,
 * FieldPartial<User> and the typed varargs of the reference-field methods let the compiler reject
 * a group field in a user partial, or a role inside TEAMS(...). Constants cover fixed fields, and
 * static methods build reference fields with nested sub-fields. None of these objects changes
 * after construction, so the constants are shared between calls.
 */
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseField;
import jetbrains.jetpass.client.FieldPartial;

import org.jetbrains.annotations.NotNull;

/**
 * The fields of the service's entities, by entity type, for the partials of the account clients.
 * A field not named here is made with the type's constructor, e.g. {@code new Partial.User("login")}.
 */
public final class Partial {

  /**
   * No instances; the class only groups the field types and factory methods.
   */
  private Partial() {
  }

  /**
   * Builds a partial from user fields in the given order, and a repeated field is sent once:
   * user(User.ID, User.TRANSITIVE_TEAMS(ProjectTeam.ID), User.ID) gives "id,transitiveTeams(id)".
   */
  @NotNull
  public static FieldPartial<User> user(@NotNull User... fields) {
    return new FieldPartial<>(fields);
  }

  /**
   * The same for groups: userGroup(UserGroup.ID, UserGroup.PARENT(UserGroup.ID)) gives
   * "id,parent(id)". Calling it with no arguments gives a partial whose string is empty.
   */
  @NotNull
  public static FieldPartial<UserGroup> userGroup(@NotNull UserGroup... fields) {
    return new FieldPartial<>(fields);
  }

  public static class User extends BaseField {
    /**
     * Fields are equal when their text is equal, so new User("id") equals this constant, and
     * either one in a partial counts as the same field.
     */
    public static final User ID = new User("id");

    public User(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }

    /** The teams the user is in, directly or through groups. */
    public static User TRANSITIVE_TEAMS(@NotNull ProjectTeam... fields) {
      // TRANSITIVE_TEAMS(ProjectTeam.ID) writes "transitiveTeams(id)"; called with no arguments,
      // it writes the bare name.
      return new User("transitiveTeams", fields);
    }
  }

  public static class UserGroup extends BaseField {
    public static final UserGroup ID = new UserGroup("id");
    public static final UserGroup USER_COUNT = new UserGroup("userCount");

    public UserGroup(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }

    /**
     * Unlike the other reference methods, this one takes any BaseField, so the compiler does not
     * check the type of the sub-fields.
     */
    public static UserGroup ALIASES(@NotNull BaseField... fields) {
      return new UserGroup("aliases", fields);
    }

    /**
     * Takes group fields, so the parent is described with group fields; nesting repeats the
     * pattern, e.g. PARENT(PARENT(UserGroup.ID)) writes "parent(parent(id))".
     */
    public static UserGroup PARENT(@NotNull UserGroup... fields) {
      return new UserGroup("parent", fields);
    }

    public static UserGroup TEAMS(@NotNull ProjectTeam... fields) {
      return new UserGroup("teams", fields);
    }

    public static UserGroup PROJECT_ROLES(@NotNull ProjectRole... fields) {
      return new UserGroup("projectRoles", fields);
    }

    /**
     * Takes User fields, so USERS(...) in a group partial can ask for user fields such as User.ID
     * but not for group fields.
     */
    public static UserGroup USERS(@NotNull User... fields) {
      return new UserGroup("users", fields);
    }
  }

  public static class ProjectTeam extends BaseField {
    public static final ProjectTeam ID = new ProjectTeam("id");

    public ProjectTeam(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class ProjectRole extends BaseField {
    public static final ProjectRole ID = new ProjectRole("id");

    public ProjectRole(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  /**
   * From here on, the types have no constants or factory methods, so each field of these entities
   * is made through its constructor, e.g. new Project("name").
   */
  public static class Project extends BaseField {
    public Project(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class Authmodule extends BaseField {
    public Authmodule(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class Details extends BaseField {
    public Details(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class Settings extends BaseField {
    public Settings(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class License extends BaseField {
    public License(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class Locale extends BaseField {
    public Locale(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class Profile extends BaseField {
    public Profile(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class SshPublicKey extends BaseField {
    public SshPublicKey(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class PermanentToken extends BaseField {
    public PermanentToken(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class RefreshToken extends BaseField {
    public RefreshToken(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class ApprovedScope extends BaseField {
    public ApprovedScope(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class EndUserAgreementConsent extends BaseField {
    public EndUserAgreementConsent(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class QueryAssist extends BaseField {
    public QueryAssist(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class PasswordStrength extends BaseField {
    public PasswordStrength(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class BackupStatus extends BaseField {
    public BackupStatus(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }

  public static class UpdateStatus extends BaseField {
    public UpdateStatus(@NotNull String name, @NotNull BaseField... fields) {
      super(name, fields);
    }
  }
}
