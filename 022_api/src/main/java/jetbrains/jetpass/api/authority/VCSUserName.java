package jetbrains.jetpass.api.authority;

/**
 * A user name of the user in a version control system.
 */
public interface VCSUserName {
    /**
     * The name as the version control system records it.
     */
    String getName();
}
