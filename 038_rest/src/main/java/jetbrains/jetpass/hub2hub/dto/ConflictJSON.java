/*
 * Carries one conflict as a plain bean. Each field has a getter and setter whose @JsonProperty
 * fixes its JSON key, and the class-level NON_NULL rule drops any field left null from the written
 * JSON.
 */
package jetbrains.jetpass.hub2hub.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An entity of the imported database that clashes with a local one: its API type, both sides, the matching properties and how it is to be resolved.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConflictJSON {
    /**
     * Every field starts null and none is required, so a conflict can be written with only some of
     * them set.
     */
    private String id;
    private String type;
    private InfoJSON remote;
    private InfoJSON local;
    private InfoJSON matches;
    private ResolutionJSON resolution;
    private String message;

    /**
     * Jackson uses this no-argument constructor to create the object before filling it through the
     * setters.
     */
    public ConflictJSON() {
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("remote")
    public InfoJSON getRemote() {
        return remote;
    }

    @JsonProperty("remote")
    public void setRemote(InfoJSON remote) {
        this.remote = remote;
    }

    @JsonProperty("local")
    public InfoJSON getLocal() {
        return local;
    }

    @JsonProperty("local")
    public void setLocal(InfoJSON local) {
        this.local = local;
    }

    @JsonProperty("matches")
    public InfoJSON getMatches() {
        return matches;
    }

    @JsonProperty("matches")
    public void setMatches(InfoJSON matches) {
        this.matches = matches;
    }

    /**
     * The resolution is a nested object. When it is null, the key is left out entirely rather than
     * written as null.
     */
    @JsonProperty("resolution")
    public ResolutionJSON getResolution() {
        return resolution;
    }

    @JsonProperty("resolution")
    public void setResolution(ResolutionJSON resolution) {
        this.resolution = resolution;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

}
