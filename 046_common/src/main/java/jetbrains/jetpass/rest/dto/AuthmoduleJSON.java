/*
 * Carries an auth module's settings and links over JSON. Jackson fills it through the no-argument
 * constructor and the annotated setters, reading the "type" property to choose a subclass and
 * falling back to this class when that property is absent. Server code instead builds it with the
 * copy constructor from any AuthModule. Nothing here checks values, so every field, including the
 * Boolean and Integer ones, may be null.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.module.AuthModule;

/**
 * The JSON form of {@link AuthModule} (its subtypes are told apart by the "type" property).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = AuthmoduleJSON.class)
public class AuthmoduleJSON implements AuthModule {
    private Integer accountsSize;
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    private List<UserGroupJSON> autoJoinGroups;
    private String id;
    private String name;
    private Integer ordinal;
    private String serverUrl;
    private String typeName;
    private Boolean disabled;

    public AuthmoduleJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public AuthmoduleJSON(AuthModule that) {
        this.accountsSize = that.getAccountsSize();
        // The alias ids and aliases are copied into new lists, so both lists are independent of
        // the source's lists; a null source list stays null.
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
                items.add(new AliasJSON(item));
            }
            this.aliases = items;
        }
        // Each auto-join group becomes a new UserGroupJSON that holds only the source group's id,
        // and every other field of that reference keeps its default. A null group list stays null.
        if (that.getAutoJoinGroups() != null) {
            List<UserGroupJSON> items = new ArrayList<>();
            for (UserGroup item : that.getAutoJoinGroups()) {
                UserGroupJSON ref = new UserGroupJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.autoJoinGroups = items;
        }
        // Scalar values are taken as returned, with no defaulting: a module whose isDisabled()
        // gives null is sent with disabled null, not false.
        this.id = that.getId();
        this.name = that.getName();
        this.ordinal = that.getOrdinal();
        this.serverUrl = that.getServerUrl();
        this.typeName = that.getTypeName();
        this.disabled = that.isDisabled();
    }

    @Override
    @JsonProperty("accountsSize")
    public Integer getAccountsSize() {
        return accountsSize;
    }

    @JsonProperty("accountsSize")
    public void setAccountsSize(Integer accountsSize) {
        this.accountsSize = accountsSize;
    }

    @Override
    @JsonProperty("aliasIds")
    public List<String> getAliasIds() {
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

    /**
     * When reading "autoJoinGroups", Jackson builds UserGroupJSON elements because of the declared
     * element type. The setter keeps the given list object itself, not a copy.
     */
    @Override
    @JsonProperty("autoJoinGroups")
    public List<UserGroupJSON> getAutoJoinGroups() {
        return autoJoinGroups;
    }

    @JsonProperty("autoJoinGroups")
    public void setAutoJoinGroups(List<UserGroupJSON> autoJoinGroups) {
        this.autoJoinGroups = autoJoinGroups;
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
    @JsonProperty("ordinal")
    public Integer getOrdinal() {
        return ordinal;
    }

    @JsonProperty("ordinal")
    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    @JsonProperty("serverUrl")
    public String getServerUrl() {
        return serverUrl;
    }

    @JsonProperty("serverUrl")
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    @JsonProperty("typeName")
    public String getTypeName() {
        return typeName;
    }

    @JsonProperty("typeName")
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * The explicit annotation is what makes Jackson treat this as the "disabled" property, since
     * the method returns Boolean rather than primitive boolean.
     */
    @Override
    @JsonProperty("disabled")
    public Boolean isDisabled() {
        return disabled;
    }

    @JsonProperty("disabled")
    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

}
