package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A password as typed, sent to have its strength estimated.
 */
public class PlainpasswordJSON {
    private String value;

    public PlainpasswordJSON() {
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(String value) {
        this.value = value;
    }

}
