/*
 * Describes one import over JSON as a bean whose getter/setter pairs carry @JsonProperty keys. The
 * nested phase, counters and conflicts are other DTOs of this package, and the class-level
 * NON_NULL rule omits every null field, including whole nested objects.
 */
package jetbrains.jetpass.hub2hub.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One import of another service's database: where it comes from, its state and phase, the counters and the conflicts found.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportJSON {
    /**
     * All fields are plain references with no defaults, so a fresh instance serializes to an empty
     * object until setters are called.
     */
    private String id;
    private String serviceName;
    private String url;
    /**
     * remoteUrl, localUrl and adminConsoleUrl are separate strings beside url. The class derives
     * none of them from another, so each must be set on its own.
     */
    private String remoteUrl;
    private String localUrl;
    private String adminConsoleUrl;
    private String remoteToken;
    private String status;
    private ImportPhaseJSON phase;
    private CountersJSON counters;
    /**
     * Declared as Iterable, so any collection or lazily produced sequence can be stored. The
     * getter returns the same reference that was set, and Jackson writes it as a JSON array.
     */
    private Iterable<ConflictJSON> conflicts;

    /**
     * Jackson uses this no-argument constructor to create the instance when reading JSON.
     */
    public ImportJSON() {
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("serviceName")
    public String getServiceName() {
        return serviceName;
    }

    @JsonProperty("serviceName")
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

    @JsonProperty("remoteUrl")
    public String getRemoteUrl() {
        return remoteUrl;
    }

    @JsonProperty("remoteUrl")
    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    @JsonProperty("localUrl")
    public String getLocalUrl() {
        return localUrl;
    }

    @JsonProperty("localUrl")
    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    @JsonProperty("adminConsoleUrl")
    public String getAdminConsoleUrl() {
        return adminConsoleUrl;
    }

    @JsonProperty("adminConsoleUrl")
    public void setAdminConsoleUrl(String adminConsoleUrl) {
        this.adminConsoleUrl = adminConsoleUrl;
    }

    @JsonProperty("remoteToken")
    public String getRemoteToken() {
        return remoteToken;
    }

    @JsonProperty("remoteToken")
    public void setRemoteToken(String remoteToken) {
        this.remoteToken = remoteToken;
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("status")
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The phase is a nested object; null leaves the phase key out.
     */
    @JsonProperty("phase")
    public ImportPhaseJSON getPhase() {
        return phase;
    }

    @JsonProperty("phase")
    public void setPhase(ImportPhaseJSON phase) {
        this.phase = phase;
    }

    @JsonProperty("counters")
    public CountersJSON getCounters() {
        return counters;
    }

    @JsonProperty("counters")
    public void setCounters(CountersJSON counters) {
        this.counters = counters;
    }

    @JsonProperty("conflicts")
    public Iterable<ConflictJSON> getConflicts() {
        return conflicts;
    }

    @JsonProperty("conflicts")
    public void setConflicts(Iterable<ConflictJSON> conflicts) {
        this.conflicts = conflicts;
    }

}
