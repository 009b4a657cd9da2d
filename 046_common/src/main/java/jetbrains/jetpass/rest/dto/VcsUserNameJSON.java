package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.VCSUserName;

/**
 * The JSON form of {@link VCSUserName}: the user's name in a version control system.
 */
public class VcsUserNameJSON implements VCSUserName {
    private String name;

    public VcsUserNameJSON() {
    }

    public VcsUserNameJSON(VCSUserName that) {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }
}
