/*
 * Carries a resource's aliases, id, key, name and owning service as a Jackson-mapped bean
 * implementing Resource. The copy constructor copies the strings and alias lists as they are but
 * keeps only the id of the service, so a copied resource names its service without embedding it.
 * When Jackson reads JSON, it fills the same fields through the annotated setters.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.security.Resource;

/**
 * The JSON form of {@link Resource}.
 */
public class ResourceJSON implements Resource {
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    private String id;
    private String key;
    private String name;
    private ServiceJSON service;

    public ResourceJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public ResourceJSON(Resource that) {
        // Null source lists stay null; a non-null list gets a fresh ArrayList with the same
        // elements in the same order.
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
        this.id = that.getId();
        this.key = that.getKey();
        this.name = that.getName();
        // The service is reduced to a bare ServiceJSON that holds only its id. For example, a
        // service with id "s1" and name "X" is copied with id "s1", and the ServiceJSON fields
        // declared there, including the name, are left null. The source service's getId is called
        // only when getService is non-null.
        if (that.getService() != null) {
            ServiceJSON ref = new ServiceJSON();
            ref.setId(that.getService().getId());
            setService(ref);
        }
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
        // Returns the stored list itself rather than a copy.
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
    @JsonProperty("service")
    public ServiceJSON getService() {
        return service;
    }

    @JsonProperty("service")
    public void setService(ServiceJSON service) {
        this.service = service;
    }

}
