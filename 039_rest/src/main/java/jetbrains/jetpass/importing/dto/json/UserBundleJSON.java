/*
 * Wraps the users list as one bean property, users, through its getter and setter; the list starts
 * null.
 */
package jetbrains.jetpass.importing.dto.json;

import java.util.List;

import jetbrains.jetpass.rest.dto.UserJSON;

/**
 * The users of a bulk user import.
 */
public class UserBundleJSON {
    private List<UserJSON> users;

    public UserBundleJSON() {
    }

    public List<UserJSON> getUsers() {
        return users;
    }

    public void setUsers(List<UserJSON> users) {
        this.users = users;
    }
}
