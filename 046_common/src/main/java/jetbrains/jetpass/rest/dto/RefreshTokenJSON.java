/*
 * Holds a refresh token's alias ids, aliases and id as a Jackson-mapped bean, filled either by
 * Jackson through the annotated setters or by copying another RefreshToken. The copy constructor
 * builds new lists, so later changes to the source's lists do not reach this object, while the
 * getters hand out the stored lists themselves.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.authority.auth.RefreshToken;

/**
 * The JSON form of {@link RefreshToken}.
 */
public class RefreshTokenJSON implements RefreshToken {
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    private String id;

    public RefreshTokenJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public RefreshTokenJSON(RefreshToken that) {
        // A null list on the source leaves the field null rather than an empty list, so an absent
        // list and an empty one stay distinct.
        if (that.getAliasIds() != null) {
            List<String> items = new ArrayList<>();
            for (String item : that.getAliasIds()) {
                items.add(item);
            }
            this.aliasIds = items;
        }
        if (that.getAliases() != null) {
            List<AliasJSON> items = new ArrayList<>();
            for (Alias item : that.getAliases()) {
                // Each alias is copied in full through its AliasJSON constructor rather than being
                // reduced to an id.
                items.add(new AliasJSON(item));
            }
            this.aliases = items;
        }
        this.id = that.getId();
    }

    @Override
    @JsonProperty("aliasIds")
    public List<String> getAliasIds() {
        // Returns the stored list itself, so changes made through it show up in this token.
        return aliasIds;
    }

    @JsonProperty("aliasIds")
    public void setAliasIds(List<String> aliasIds) {
        this.aliasIds = aliasIds;
    }

    @Override
    @JsonProperty("aliases")
    public List<AliasJSON> getAliases() {
        return aliases;
    }

    @JsonProperty("aliases")
    public void setAliases(List<AliasJSON> aliases) {
        this.aliases = aliases;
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
