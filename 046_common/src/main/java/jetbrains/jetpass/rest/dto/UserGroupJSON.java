/*
 * Turns any UserGroup into a Jackson-bound object, and Jackson can also fill it from JSON through
 * the annotated setters. The copy constructor keeps scalar values as they are. Every linked user,
 * group, team, parent and project becomes a new JSON object that holds only the source item's id,
 * so a serialized group never nests full users or subgroups. wrap() reuses an object that is
 * already a UserGroupJSON and copies anything else. No state is shared between instances except
 * the scalar values, which are copied by reference.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Project;

/**
 * The JSON form of {@link UserGroup}.
 */
public class UserGroupJSON extends AuthorityHolderJSON implements UserGroup {
    /**
     * Every field stays null until the copy constructor or a setter sets it, so Jackson can tell
     * an absent property from an empty one.
     */
    private String description;
    private String iconUrl;
    /**
     * Kept apart from users below: the two lists come from getOwnUsers() and getUsers() on the
     * source, and neither is derived from the other here.
     */
    private List<UserJSON> ownUsers;
    /**
     * A stub: after copying, only its id is set, so it carries no parent, subgroups or users of
     * its own.
     */
    private UserGroupJSON parent;
    private ProjectJSON project;
    private List<UserGroupJSON> subgroups;
    private List<ProjectTeamJSON> teams;
    /**
     * Taken from the source as given; nothing here counts the users list, so the two can disagree,
     * for example a userCount of 40 beside an id list of 3 users.
     */
    private Integer userCount;
    private List<UserJSON> users;
    /**
     * Boxed Booleans, so null means "not given" rather than false.
     */
    private Boolean allUsers;
    private Boolean autoJoin;

    /**
     * Jackson needs this no-argument constructor to build the object before it calls the setters.
     */
    public UserGroupJSON() {
    }

    /**
     * The group as JSON: the same object if it already is one, else a copy of it.
     */
    public static UserGroupJSON wrap(UserGroup group) {
        // The cast keeps the caller's own instance, so a later setter call on the result also
        // changes the object that was passed in.
        return group instanceof UserGroupJSON ? (UserGroupJSON) group : new UserGroupJSON(group);
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public UserGroupJSON(UserGroup that) {
        // The fields declared in this class are filled below.
        super(that);
        this.description = that.getDescription();
        this.iconUrl = that.getIconUrl();
        // A null source list stays null rather than becoming an empty list, while an empty source
        // list becomes a new empty ArrayList.
        if (that.getOwnUsers() != null) {
            List<UserJSON> items = new ArrayList<>();
            for (User item : that.getOwnUsers()) {
                // Each item is reduced to its id. Two users with ids a and b become two UserJSON
                // objects whose other fields are all null.
                UserJSON ref = new UserJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.ownUsers = items;
        }
        // With no parent, the field stays null, so "parent" is serialized as absent or null, not
        // as an empty object.
        if (that.getParent() != null) {
            UserGroupJSON ref = new UserGroupJSON();
            ref.setId(that.getParent().getId());
            setParent(ref);
        }
        if (that.getProject() != null) {
            ProjectJSON ref = new ProjectJSON();
            ref.setId(that.getProject().getId());
            setProject(ref);
        }
        // Subgroups are cut to ids, so copying a deep tree costs one object per direct child and
        // never recurses into the children.
        if (that.getSubgroups() != null) {
            List<UserGroupJSON> items = new ArrayList<>();
            for (UserGroup item : that.getSubgroups()) {
                UserGroupJSON ref = new UserGroupJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.subgroups = items;
        }
        if (that.getTeams() != null) {
            List<ProjectTeamJSON> items = new ArrayList<>();
            for (ProjectTeam item : that.getTeams()) {
                ProjectTeamJSON ref = new ProjectTeamJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.teams = items;
        }
        // Unboxed nowhere, so a null count passes through unchanged.
        this.userCount = that.getUserCount();
        if (that.getUsers() != null) {
            List<UserJSON> items = new ArrayList<>();
            for (User item : that.getUsers()) {
                UserJSON ref = new UserJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.users = items;
        }
        // isAllUsers() and isAutoJoin() return Boolean, so null from the source stays null here.
        this.allUsers = that.isAllUsers();
        this.autoJoin = that.isAutoJoin();
    }

    /**
     * Each getter and setter pair names the same JSON key, so reading and writing use the same
     * property name.
     */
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
    @JsonProperty("iconUrl")
    public String getIconUrl() {
        return iconUrl;
    }

    @JsonProperty("iconUrl")
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * This hands out the live list, not a copy, so changes made through the returned list show up
     * in this object.
     */
    @Override
    @JsonProperty("ownUsers")
    public List<UserJSON> getOwnUsers() {
        return ownUsers;
    }

    @JsonProperty("ownUsers")
    public void setOwnUsers(List<UserJSON> ownUsers) {
        this.ownUsers = ownUsers;
    }

    /**
     * In objects made by the copy constructor, this returns a stub that holds only the id.
     */
    @Override
    @JsonProperty("parent")
    public UserGroupJSON getParent() {
        return parent;
    }

    @JsonProperty("parent")
    public void setParent(UserGroupJSON parent) {
        this.parent = parent;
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
    @JsonProperty("subgroups")
    public List<UserGroupJSON> getSubgroups() {
        return subgroups;
    }

    @JsonProperty("subgroups")
    public void setSubgroups(List<UserGroupJSON> subgroups) {
        this.subgroups = subgroups;
    }

    @Override
    @JsonProperty("teams")
    public List<ProjectTeamJSON> getTeams() {
        return teams;
    }

    @JsonProperty("teams")
    public void setTeams(List<ProjectTeamJSON> teams) {
        this.teams = teams;
    }

    @Override
    @JsonProperty("userCount")
    public Integer getUserCount() {
        return userCount;
    }

    @JsonProperty("userCount")
    public void setUserCount(Integer userCount) {
        this.userCount = userCount;
    }

    @Override
    @JsonProperty("users")
    public List<UserJSON> getUsers() {
        return users;
    }

    @JsonProperty("users")
    public void setUsers(List<UserJSON> users) {
        this.users = users;
    }

    /**
     * This may return null, so callers that unbox it to boolean must check for null first.
     */
    @Override
    @JsonProperty("allUsers")
    public Boolean isAllUsers() {
        return allUsers;
    }

    @JsonProperty("allUsers")
    public void setAllUsers(Boolean allUsers) {
        this.allUsers = allUsers;
    }

    @Override
    @JsonProperty("autoJoin")
    public Boolean isAutoJoin() {
        return autoJoin;
    }

    @JsonProperty("autoJoin")
    public void setAutoJoin(Boolean autoJoin) {
        this.autoJoin = autoJoin;
    }

}
