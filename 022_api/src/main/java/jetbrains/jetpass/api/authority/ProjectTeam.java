package jetbrains.jetpass.api.authority;

/**
 * The team of a project: the users and groups that hold the project's team role.
 */
public interface ProjectTeam extends AuthorityHolder {
}
