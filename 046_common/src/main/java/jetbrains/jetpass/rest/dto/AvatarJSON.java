package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.api.authority.profile.Avatar;

/**
 * The JSON form of {@link Avatar} (its subtypes are told apart by the "type" property).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = AvatarJSON.class)
public class AvatarJSON implements Avatar {
    private String pictureUrl;
    private String url;

    public AvatarJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public AvatarJSON(Avatar that) {
        this.pictureUrl = that.getPictureUrl();
        this.url = that.getUrl();
    }

    @Override
    @JsonProperty("pictureUrl")
    public String getPictureUrl() {
        return pictureUrl;
    }

    @JsonProperty("pictureUrl")
    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    @Override
    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

}
