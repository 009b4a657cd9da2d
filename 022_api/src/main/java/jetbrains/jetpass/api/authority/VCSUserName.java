package jetbrains.jetpass.api.authority;

/**
 * A user name of the user in a version control system.
 */
public interface VCSUserName {
}
