/*
 * Carries a phase in JSON as a bean with three @JsonProperty getter/setter pairs; null fields are
 * omitted by NON_NULL.
 */
package jetbrains.jetpass.hub2hub.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The phase an import is in, with its message and its progress in percent.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportPhaseJSON {
    private String name;
    private String message;
    /**
     * Integer rather than int, so an unknown progress stays null and is omitted. Nothing here
     * checks that a set value lies between 0 and 100.
     */
    private Integer progress;

    public ImportPhaseJSON() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("progress")
    public Integer getProgress() {
        return progress;
    }

    @JsonProperty("progress")
    public void setProgress(Integer progress) {
        this.progress = progress;
    }

}
