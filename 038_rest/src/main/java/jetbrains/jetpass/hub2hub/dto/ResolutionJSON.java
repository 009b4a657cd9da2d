package jetbrains.jetpass.hub2hub.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a conflict is resolved (skip, merge, ask or create) and the property values the resolution overrides.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResolutionJSON {
    private String type;
    private InfoJSON propertyOverrides;

    public ResolutionJSON() {
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("propertyOverrides")
    public InfoJSON getPropertyOverrides() {
        return propertyOverrides;
    }

    @JsonProperty("propertyOverrides")
    public void setPropertyOverrides(InfoJSON propertyOverrides) {
        this.propertyOverrides = propertyOverrides;
    }

}
