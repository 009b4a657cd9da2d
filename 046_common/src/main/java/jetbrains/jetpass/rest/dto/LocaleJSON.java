package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.Locale;

/**
 * The JSON form of {@link Locale}.
 */
public class LocaleJSON implements Locale {
    private String language;
    private String name;
    private String region;

    public LocaleJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public LocaleJSON(Locale that) {
        this.language = that.getLanguage();
        this.name = that.getName();
        this.region = that.getRegion();
    }

    @Override
    @JsonProperty("language")
    public String getLanguage() {
        return language;
    }

    @JsonProperty("language")
    public void setLanguage(String language) {
        this.language = language;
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

    @Override
    @JsonProperty("region")
    public String getRegion() {
        return region;
    }

    @JsonProperty("region")
    public void setRegion(String region) {
        this.region = region;
    }

}
