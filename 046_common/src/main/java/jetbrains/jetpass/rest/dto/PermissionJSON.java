/*
 * Represents a permission for JSON exchange: its id, key, name, description, entity type,
 * operation, global flag and aliases. The copy constructor copies the alias ids into a new list,
 * builds an AliasJSON for each alias, and assigns the plain values directly. Jackson builds the
 * object through the no-argument constructor and the annotated accessors, which read and write the
 * fields without any checks.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.security.Permission;

/**
 * The JSON form of {@link Permission}.
 */
public class PermissionJSON implements Permission {
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    private String description;
    private String entityType;
    private String id;
    private String key;
    private String name;
    private String operation;
    /**
     * Boxed, so it is null when the source gives no value; a caller that unboxes isGlobal() into a
     * boolean then gets a NullPointerException.
     */
    private Boolean global;

    /**
     * Lets Jackson create the object before it calls the setters.
     */
    public PermissionJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public PermissionJSON(Permission that) {
        // A null source makes this first call throw a NullPointerException. A null alias id list
        // stays null, and an empty one gives an empty new list.
        if (that.getAliasIds() != null) {
            List<String> items = new ArrayList<>();
            for (String item : that.getAliasIds()) {
                items.add(item);
            }
            this.aliasIds = items;
        }
        // Each alias is copied through AliasJSON's copy constructor rather than kept as the source
        // object, so the list holds only AliasJSON entries.
        if (that.getAliases() != null) {
            List<AliasJSON> items = new ArrayList<>();
            for (Alias item : that.getAliases()) {
                items.add(new AliasJSON(item));
            }
            this.aliases = items;
        }
        this.description = that.getDescription();
        this.entityType = that.getEntityType();
        this.id = that.getId();
        this.key = that.getKey();
        this.name = that.getName();
        this.operation = that.getOperation();
        // The Boolean is assigned as returned, so a null from the source stays null here.
        this.global = that.isGlobal();
    }

    @Override
    @JsonProperty("aliasIds")
    public List<String> getAliasIds() {
        return aliasIds;
    }

    /**
     * Stores the given list itself without copying, so the caller and this object share it.
     */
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
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    @JsonProperty("entityType")
    public String getEntityType() {
        return entityType;
    }

    @JsonProperty("entityType")
    public void setEntityType(String entityType) {
        this.entityType = entityType;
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
    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("key")
    public void setKey(String key) {
        this.key = key;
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
    @JsonProperty("operation")
    public String getOperation() {
        return operation;
    }

    @JsonProperty("operation")
    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    @JsonProperty("global")
    public Boolean isGlobal() {
        return global;
    }

    @JsonProperty("global")
    public void setGlobal(Boolean global) {
        this.global = global;
    }

}
