/*
 * Carries a role's aliases, description, id, key, name, permissions and team-role flag as a
 * Jackson-mapped bean implementing Role. Copying from another Role keeps the strings and aliases
 * whole but cuts each permission down to its id, so the result lists which permissions the role
 * grants without their contents. Lists are rebuilt on copy, while the getters and setters pass
 * list references through unchanged.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Role;

/**
 * The JSON form of {@link Role}.
 */
public class RoleJSON implements Role {
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    private String description;
    private String id;
    private String key;
    private String name;
    /**
     * Permission references: after a copy, each entry holds only an id, while a list given to
     * setPermissions is stored as given.
     */
    private List<PermissionJSON> permissions;
    /**
     * Boxed so that an unknown flag stays null instead of becoming false; the copy constructor
     * passes the source's value through unchanged.
     */
    private Boolean teamRole;

    public RoleJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public RoleJSON(Role that) {
        if (that.getAliasIds() != null) {
            List<String> items = new ArrayList<>();
            for (String item : that.getAliasIds()) {
                items.add(item);
            }
            this.aliasIds = items;
        }
        if (that.getAliases() != null) {
            List<AliasJSON> items = new ArrayList<>();
            for (Alias item : that.getAliases()) {
                items.add(new AliasJSON(item));
            }
            this.aliases = items;
        }
        this.description = that.getDescription();
        this.id = that.getId();
        this.key = that.getKey();
        this.name = that.getName();
        // For example, permissions with ids "p1" and "p2" become two fresh PermissionJSON objects
        // holding only "p1" and "p2", in the same order. A null entry in the source list throws
        // NullPointerException at getId.
        if (that.getPermissions() != null) {
            List<PermissionJSON> items = new ArrayList<>();
            for (Permission item : that.getPermissions()) {
                PermissionJSON ref = new PermissionJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.permissions = items;
        }
        this.teamRole = that.isTeamRole();
    }

    @Override
    @JsonProperty("aliasIds")
    public List<String> getAliasIds() {
        return aliasIds;
    }

    @JsonProperty("aliasIds")
    public void setAliasIds(List<String> aliasIds) {
        this.aliasIds = aliasIds;
    }

    @Override
    @JsonProperty("aliases")
    public List<AliasJSON> getAliases() {
        return aliases;
    }

    @JsonProperty("aliases")
    public void setAliases(List<AliasJSON> aliases) {
        this.aliases = aliases;
    }

    @Override
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @Override
    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("key")
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @JsonProperty("permissions")
    public List<PermissionJSON> getPermissions() {
        // Returns the stored list itself, so changes made through it show up in this role.
        return permissions;
    }

    @JsonProperty("permissions")
    public void setPermissions(List<PermissionJSON> permissions) {
        this.permissions = permissions;
    }

    @Override
    @JsonProperty("teamRole")
    public Boolean isTeamRole() {
        // Callers that unbox this value get a NullPointerException when no flag was set.
        return teamRole;
    }

    @JsonProperty("teamRole")
    public void setTeamRole(Boolean teamRole) {
        this.teamRole = teamRole;
    }

}
