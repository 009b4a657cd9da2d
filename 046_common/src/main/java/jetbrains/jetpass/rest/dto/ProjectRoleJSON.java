/*
 * Links a role to a project and to an owning authority holder for JSON exchange, along with the
 * link's own id and aliases. The copy constructor copies the alias ids into a new list and the
 * aliases in full. It then reduces the owner, project and role to new objects that hold only the
 * source's ids. Jackson reads and writes the fields through the annotated accessors.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Role;

/**
 * The JSON form of {@link ProjectRole}.
 */
public class ProjectRoleJSON implements ProjectRole {
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    private String id;
    /**
     * After copying, owner, project and role each hold only an id, so getProject().getName()
     * returns null unless a full object is set through the setter.
     */
    private AuthorityHolderJSON owner;
    private ProjectJSON project;
    private RoleJSON role;

    public ProjectRoleJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public ProjectRoleJSON(ProjectRole that) {
        // A null source list leaves the field null, and an empty one gives an empty new list with
        // no link to the source list.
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
        // The owner becomes a plain AuthorityHolderJSON with only its id, whatever the runtime
        // type of the source owner.
        if (that.getOwner() != null) {
            AuthorityHolderJSON ref = new AuthorityHolderJSON();
            ref.setId(that.getOwner().getId());
            setOwner(ref);
        }
        // The project reference is a ProjectJSON built with the no-argument constructor and then
        // given the id, so all its other fields, including its lists, stay null.
        if (that.getProject() != null) {
            ProjectJSON ref = new ProjectJSON();
            ref.setId(that.getProject().getId());
            setProject(ref);
        }
        // The role gets the same id-only mapping as the owner and project.
        if (that.getRole() != null) {
            RoleJSON ref = new RoleJSON();
            ref.setId(that.getRole().getId());
            setRole(ref);
        }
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
    @JsonProperty("owner")
    public AuthorityHolderJSON getOwner() {
        return owner;
    }

    @JsonProperty("owner")
    public void setOwner(AuthorityHolderJSON owner) {
        this.owner = owner;
    }

    @Override
    @JsonProperty("project")
    public ProjectJSON getProject() {
        return project;
    }

    @JsonProperty("project")
    public void setProject(ProjectJSON project) {
        this.project = project;
    }

    @Override
    @JsonProperty("role")
    public RoleJSON getRole() {
        return role;
    }

    @JsonProperty("role")
    public void setRole(RoleJSON role) {
        this.role = role;
    }

}
