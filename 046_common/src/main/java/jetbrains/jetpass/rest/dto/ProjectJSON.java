/*
 * Represents a project for JSON exchange: its identity, display data, flags and links to its
 * owner, team, roles and resources. The copy constructor sets each field from a Project. Alias ids
 * go into a new list, aliases are copied in full, and scalar values and the creation time are
 * assigned directly. The owner, team, roles and resources become new objects holding only the
 * source's ids. Jackson reads JSON through the no-argument constructor and the annotated setters,
 * and writes it through the annotated getters.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Resource;

/**
 * The JSON form of {@link Project}.
 */
public class ProjectJSON implements Project {
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    /**
     * Assigned from the source without cloning, so this object and the source share the same
     * mutable Calendar.
     */
    private Calendar creationTime;
    private String dashboard;
    private String description;
    private String icon;
    private String iconUrl;
    private String id;
    private String key;
    private String name;
    /**
     * After the copy constructor runs, only the owner's id is set; its other fields stay null.
     */
    private UserJSON owner;
    /**
     * Filled from getProjectRoles and kept apart from transitiveProjectRoles, which is filled from
     * getTransitiveProjectRoles; after copying, both lists hold id-only entries.
     */
    private List<ProjectRoleJSON> projectRoles;
    private List<ResourceJSON> resources;
    private ProjectTeamJSON team;
    private List<ProjectRoleJSON> transitiveProjectRoles;
    /**
     * The four flags are boxed Booleans copied as they are, so each can be null, and unboxing a
     * null one throws a NullPointerException.
     */
    private Boolean archived;
    private Boolean defaultIcon;
    private Boolean global;
    private Boolean myFavorite;

    /**
     * ProjectRoleJSON's copy constructor also uses this constructor to build id-only project
     * references.
     */
    public ProjectJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public ProjectJSON(Project that) {
        // A null source list leaves aliasIds null; otherwise a new list with the same ids in the
        // same order is built, so later changes to the source list do not show here.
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
        this.creationTime = that.getCreationTime();
        this.dashboard = that.getDashboard();
        this.description = that.getDescription();
        this.icon = that.getIcon();
        this.iconUrl = that.getIconUrl();
        this.id = that.getId();
        this.key = that.getKey();
        this.name = that.getName();
        // The owner is reduced to a new UserJSON with just its id, so a fully populated source
        // owner gives a UserJSON whose other fields are all null.
        if (that.getOwner() != null) {
            UserJSON ref = new UserJSON();
            ref.setId(that.getOwner().getId());
            setOwner(ref);
        }
        // Each project role becomes a new ProjectRoleJSON with only its id, so a source with two
        // roles gives a list of two id-only entries in the same order; a null list gives null and
        // an empty list gives an empty list.
        if (that.getProjectRoles() != null) {
            List<ProjectRoleJSON> items = new ArrayList<>();
            for (ProjectRole item : that.getProjectRoles()) {
                ProjectRoleJSON ref = new ProjectRoleJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.projectRoles = items;
        }
        // Resources get the same id-only mapping into a new list.
        if (that.getResources() != null) {
            List<ResourceJSON> items = new ArrayList<>();
            for (Resource item : that.getResources()) {
                ResourceJSON ref = new ResourceJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.resources = items;
        }
        // The team becomes a ProjectTeamJSON holding only the team's id; getTeam is called twice,
        // once for the check and once for the id.
        if (that.getTeam() != null) {
            ProjectTeamJSON ref = new ProjectTeamJSON();
            ref.setId(that.getTeam().getId());
            setTeam(ref);
        }
        // Transitive roles are mapped the same way as direct roles, but into their own list.
        if (that.getTransitiveProjectRoles() != null) {
            List<ProjectRoleJSON> items = new ArrayList<>();
            for (ProjectRole item : that.getTransitiveProjectRoles()) {
                ProjectRoleJSON ref = new ProjectRoleJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.transitiveProjectRoles = items;
        }
        this.archived = that.isArchived();
        this.defaultIcon = that.isDefaultIcon();
        this.global = that.isGlobal();
        this.myFavorite = that.isMyFavorite();
    }

    @Override
    @JsonProperty("aliasIds")
    public List<String> getAliasIds() {
        // Returns the stored list itself rather than a copy, so a caller that changes it changes
        // this object.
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
    @JsonProperty("creationTime")
    public Calendar getCreationTime() {
        return creationTime;
    }

    @JsonProperty("creationTime")
    public void setCreationTime(Calendar creationTime) {
        // Keeps the given Calendar instance itself, not a copy.
        this.creationTime = creationTime;
    }

    @Override
    @JsonProperty("dashboard")
    public String getDashboard() {
        return dashboard;
    }

    @JsonProperty("dashboard")
    public void setDashboard(String dashboard) {
        this.dashboard = dashboard;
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
    @JsonProperty("icon")
    public String getIcon() {
        return icon;
    }

    @JsonProperty("icon")
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    @JsonProperty("iconUrl")
    public String getIconUrl() {
        return iconUrl;
    }

    @JsonProperty("iconUrl")
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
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

    /**
     * The return type is narrowed to UserJSON, which the override allows only because UserJSON
     * fits the interface getter's declared type.
     */
    @Override
    @JsonProperty("owner")
    public UserJSON getOwner() {
        return owner;
    }

    @JsonProperty("owner")
    public void setOwner(UserJSON owner) {
        this.owner = owner;
    }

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
    @JsonProperty("resources")
    public List<ResourceJSON> getResources() {
        return resources;
    }

    @JsonProperty("resources")
    public void setResources(List<ResourceJSON> resources) {
        this.resources = resources;
    }

    @Override
    @JsonProperty("team")
    public ProjectTeamJSON getTeam() {
        return team;
    }

    @JsonProperty("team")
    public void setTeam(ProjectTeamJSON team) {
        this.team = team;
    }

    @Override
    @JsonProperty("transitiveProjectRoles")
    public List<ProjectRoleJSON> getTransitiveProjectRoles() {
        return transitiveProjectRoles;
    }

    @JsonProperty("transitiveProjectRoles")
    public void setTransitiveProjectRoles(List<ProjectRoleJSON> transitiveProjectRoles) {
        this.transitiveProjectRoles = transitiveProjectRoles;
    }

    @Override
    @JsonProperty("archived")
    public Boolean isArchived() {
        return archived;
    }

    @JsonProperty("archived")
    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    @Override
    @JsonProperty("defaultIcon")
    public Boolean isDefaultIcon() {
        return defaultIcon;
    }

    @JsonProperty("defaultIcon")
    public void setDefaultIcon(Boolean defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    @Override
    @JsonProperty("global")
    public Boolean isGlobal() {
        return global;
    }

    @JsonProperty("global")
    public void setGlobal(Boolean global) {
        this.global = global;
    }

    @Override
    @JsonProperty("myFavorite")
    public Boolean isMyFavorite() {
        return myFavorite;
    }

    @JsonProperty("myFavorite")
    public void setMyFavorite(Boolean myFavorite) {
        this.myFavorite = myFavorite;
    }

}
