package jetbrains.youtrack.admin;

/**
 * A user to import. No password travels: imported users get a generated one.
 */
public interface UserStub {
  String getLogin();

  String getFullName();

  String getEmail();

  String getJabber();
}
