package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.Alias;

/**
 * The JSON form of {@link Alias}.
 */
public class AliasJSON implements Alias {
    private String action;
    private String id;

    public AliasJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public AliasJSON(Alias that) {
        this.action = that.getAction();
        this.id = that.getId();
    }

    @Override
    @JsonProperty("action")
    public String getAction() {
        return action;
    }

    @JsonProperty("action")
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

}
