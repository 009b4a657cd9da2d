/*
 * Carries an authority holder's id, name, aliases and project roles over JSON. Jackson uses the
 * "type" property to pick a subclass and falls back to this class when that property is absent.
 * The copy constructor converts any AuthorityHolder, while Jackson uses the empty constructor and
 * the annotated setters.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.security.ProjectRole;

/**
 * The JSON form of {@link AuthorityHolder} (its subtypes are told apart by the "type" property).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = AuthorityHolderJSON.class)
public class AuthorityHolderJSON implements AuthorityHolder {
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    private String id;
    private String name;
    private List<ProjectRoleJSON> projectRoles;

    public AuthorityHolderJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public AuthorityHolderJSON(AuthorityHolder that) {
        // Aliases are copied in full, each through the AliasJSON copy constructor, into a new
        // list, while alias ids are copied string by string. Either null source list leaves its
        // field null.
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
        this.id = that.getId();
        this.name = that.getName();
        // Project roles, unlike aliases, are sent as references: each ProjectRoleJSON gets only
        // the role's id. For roles r1 and r2 the list holds two objects whose only set field is
        // id. A null list stays null.
        if (that.getProjectRoles() != null) {
            List<ProjectRoleJSON> items = new ArrayList<>();
            for (ProjectRole item : that.getProjectRoles()) {
                ProjectRoleJSON ref = new ProjectRoleJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.projectRoles = items;
        }
    }

    /**
     * The getters return the stored lists themselves, so a caller that changes them changes this
     * object.
     */
    @Override
    @JsonProperty("projectRoles")
    public List<ProjectRoleJSON> getProjectRoles() {
        return projectRoles;
    }

    @JsonProperty("projectRoles")
    public void setProjectRoles(List<ProjectRoleJSON> projectRoles) {
        this.projectRoles = projectRoles;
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
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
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

}
