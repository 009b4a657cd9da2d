/*
 * Holds import counters for JSON in twelve Integer fields. Each is read and written through a
 * getter/setter pair whose @JsonProperty names the key, and the class-level NON_NULL rule drops
 * null fields from output.
 */
package jetbrains.jetpass.hub2hub.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How many entities of each kind an import brings and how many of them clash with local ones.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CountersJSON {
    /**
     * The fields are boxed Integer rather than int. A counter that was never set stays null and is
     * omitted, while an explicit 0 is still written as 0.
     */
    private Integer importedUsers;
    /**
     * The conflict counts pair with the imported counts for users, groups and teams. Nothing in
     * this class ties a conflict count to its imported count, so any check that conflicts do not
     * exceed imports lies with whoever fills them.
     */
    private Integer conflictUsers;
    private Integer importedGroups;
    private Integer conflictGroups;
    private Integer importedTeams;
    private Integer conflictTeams;
    /**
     * These six counters have no imported/conflict pair. Each is a single total, set independently
     * of the fields above.
     */
    private Integer users;
    private Integer groups;
    private Integer authModules;
    private Integer services;
    private Integer projects;
    private Integer roles;

    /**
     * Jackson needs this no-argument constructor to build the object when reading JSON.
     */
    public CountersJSON() {
    }

    /**
     * Example: if only setImportedUsers(5) and setConflictUsers(0) are called, the output holds
     * importedUsers 5 and conflictUsers 0 and none of the other ten keys.
     */
    @JsonProperty("importedUsers")
    public Integer getImportedUsers() {
        return importedUsers;
    }

    @JsonProperty("importedUsers")
    public void setImportedUsers(Integer importedUsers) {
        this.importedUsers = importedUsers;
    }

    @JsonProperty("conflictUsers")
    public Integer getConflictUsers() {
        return conflictUsers;
    }

    @JsonProperty("conflictUsers")
    public void setConflictUsers(Integer conflictUsers) {
        this.conflictUsers = conflictUsers;
    }

    @JsonProperty("importedGroups")
    public Integer getImportedGroups() {
        return importedGroups;
    }

    @JsonProperty("importedGroups")
    public void setImportedGroups(Integer importedGroups) {
        this.importedGroups = importedGroups;
    }

    @JsonProperty("conflictGroups")
    public Integer getConflictGroups() {
        return conflictGroups;
    }

    @JsonProperty("conflictGroups")
    public void setConflictGroups(Integer conflictGroups) {
        this.conflictGroups = conflictGroups;
    }

    @JsonProperty("importedTeams")
    public Integer getImportedTeams() {
        return importedTeams;
    }

    @JsonProperty("importedTeams")
    public void setImportedTeams(Integer importedTeams) {
        this.importedTeams = importedTeams;
    }

    @JsonProperty("conflictTeams")
    public Integer getConflictTeams() {
        return conflictTeams;
    }

    @JsonProperty("conflictTeams")
    public void setConflictTeams(Integer conflictTeams) {
        this.conflictTeams = conflictTeams;
    }

    @JsonProperty("users")
    public Integer getUsers() {
        return users;
    }

    @JsonProperty("users")
    public void setUsers(Integer users) {
        this.users = users;
    }

    @JsonProperty("groups")
    public Integer getGroups() {
        return groups;
    }

    @JsonProperty("groups")
    public void setGroups(Integer groups) {
        this.groups = groups;
    }

    @JsonProperty("authModules")
    public Integer getAuthModules() {
        return authModules;
    }

    @JsonProperty("authModules")
    public void setAuthModules(Integer authModules) {
        this.authModules = authModules;
    }

    @JsonProperty("services")
    public Integer getServices() {
        return services;
    }

    @JsonProperty("services")
    public void setServices(Integer services) {
        this.services = services;
    }

    @JsonProperty("projects")
    public Integer getProjects() {
        return projects;
    }

    @JsonProperty("projects")
    public void setProjects(Integer projects) {
        this.projects = projects;
    }

    @JsonProperty("roles")
    public Integer getRoles() {
        return roles;
    }

    @JsonProperty("roles")
    public void setRoles(Integer roles) {
        this.roles = roles;
    }

}
