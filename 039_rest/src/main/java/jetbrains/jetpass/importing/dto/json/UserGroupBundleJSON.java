/*
 * Wraps the groups list as one bean property, groups, through its getter and setter; the list
 * starts null until set.
 */
package jetbrains.jetpass.importing.dto.json;

import java.util.List;

import jetbrains.jetpass.rest.dto.UserGroupJSON;

/**
 * The groups of a bulk group import.
 */
public class UserGroupBundleJSON {
    private List<UserGroupJSON> groups;

    public UserGroupBundleJSON() {
    }

    public List<UserGroupJSON> getGroups() {
        return groups;
    }

    public void setGroups(List<UserGroupJSON> groups) {
        this.groups = groups;
    }
}
