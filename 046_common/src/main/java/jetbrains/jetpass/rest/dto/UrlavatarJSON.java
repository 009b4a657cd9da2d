package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jetbrains.jetpass.api.authority.profile.Avatar;

/**
 * An avatar given by its picture, as a URL (a data: URL carries the picture itself).
 */
public class UrlavatarJSON extends AvatarJSON {
    private String avatarUrl;

    public UrlavatarJSON() {
    }

    public UrlavatarJSON(Avatar that) {
        super(that);
        this.avatarUrl = that.getUrl();
    }

    @JsonProperty("avatarUrl")
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @JsonProperty("avatarUrl")
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
