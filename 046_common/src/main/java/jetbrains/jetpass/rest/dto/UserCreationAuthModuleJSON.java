package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.module.UserCreationAuthModule;

/**
 * The JSON form of {@link UserCreationAuthModule}.
 */
public class UserCreationAuthModuleJSON extends AuthmoduleJSON implements UserCreationAuthModule {
    private Boolean allowedCreateNewUsers;

    public UserCreationAuthModuleJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public UserCreationAuthModuleJSON(UserCreationAuthModule that) {
        super(that);
        this.allowedCreateNewUsers = that.isAllowedCreateNewUsers();
    }

    @Override
    @JsonProperty("allowedCreateNewUsers")
    public Boolean isAllowedCreateNewUsers() {
        return allowedCreateNewUsers;
    }

    @JsonProperty("allowedCreateNewUsers")
    public void setAllowedCreateNewUsers(Boolean allowedCreateNewUsers) {
        this.allowedCreateNewUsers = allowedCreateNewUsers;
    }

}
