/*
 * Carries a certificate over JSON: its name and issuer and subject text, serial number, validity
 * window, version, data string, fingerprint, aliases and disabled flag. The copy constructor
 * converts any Certificate. It copies the alias lists and fingerprint into new JSON objects and
 * passes scalar values and Calendar objects straight through. Jackson instead fills an instance
 * through the empty constructor and the annotated setters.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.api.ssl.Fingerprint;

/**
 * The JSON form of {@link Certificate}.
 */
public class CertificateJSON implements Certificate {
    private String algorithm;
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    private String certificateType;
    private String data;
    private FingerprintJSON fingerprint;
    private String id;
    private String issuedBy;
    private String issuedTo;
    private String name;
    private String serialNumber;
    /**
     * validFrom and validTo are kept as Calendar objects; how they are written as JSON depends on
     * the ObjectMapper's date settings, not on this class.
     */
    private Calendar validFrom;
    private Calendar validTo;
    private Integer version;
    private Boolean disabled;

    public CertificateJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public CertificateJSON(Certificate that) {
        this.algorithm = that.getAlgorithm();
        // Alias ids and aliases go into new lists, so edits to these lists do not touch the
        // source; a null source list leaves the field null.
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
        this.certificateType = that.getCertificateType();
        this.data = that.getData();
        // The fingerprint is copied in full through FingerprintJSON's copy constructor, not as an
        // id reference; with no fingerprint the field stays null. The setter is used here, so any
        // logic added to setFingerprint also runs during copying.
        if (that.getFingerprint() != null) {
            setFingerprint(new FingerprintJSON(that.getFingerprint()));
        }
        this.id = that.getId();
        this.issuedBy = that.getIssuedBy();
        this.issuedTo = that.getIssuedTo();
        this.name = that.getName();
        this.serialNumber = that.getSerialNumber();
        // The Calendar objects are stored as the source returns them, with no copy made here. If
        // the source hands out its own Calendar, both objects share it.
        this.validFrom = that.getValidFrom();
        this.validTo = that.getValidTo();
        this.version = that.getVersion();
        // disabled is copied as is, so null stays null rather than becoming false.
        this.disabled = that.isDisabled();
    }

    @Override
    @JsonProperty("algorithm")
    public String getAlgorithm() {
        return algorithm;
    }

    @JsonProperty("algorithm")
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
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

    @Override
    @JsonProperty("certificateType")
    public String getCertificateType() {
        return certificateType;
    }

    @JsonProperty("certificateType")
    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    @Override
    @JsonProperty("data")
    public String getData() {
        return data;
    }

    @JsonProperty("data")
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Jackson reads "fingerprint" into a FingerprintJSON because that is the setter's parameter
     * type; the setter keeps the given object, not a copy.
     */
    @Override
    @JsonProperty("fingerprint")
    public FingerprintJSON getFingerprint() {
        return fingerprint;
    }

    @JsonProperty("fingerprint")
    public void setFingerprint(FingerprintJSON fingerprint) {
        this.fingerprint = fingerprint;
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
    @JsonProperty("issuedBy")
    public String getIssuedBy() {
        return issuedBy;
    }

    @JsonProperty("issuedBy")
    public void setIssuedBy(String issuedBy) {
        this.issuedBy = issuedBy;
    }

    @Override
    @JsonProperty("issuedTo")
    public String getIssuedTo() {
        return issuedTo;
    }

    @JsonProperty("issuedTo")
    public void setIssuedTo(String issuedTo) {
        this.issuedTo = issuedTo;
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
    @JsonProperty("serialNumber")
    public String getSerialNumber() {
        return serialNumber;
    }

    @JsonProperty("serialNumber")
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    @JsonProperty("validFrom")
    public Calendar getValidFrom() {
        return validFrom;
    }

    /**
     * Nothing here checks that validFrom comes before validTo, and either one may be null.
     */
    @JsonProperty("validFrom")
    public void setValidFrom(Calendar validFrom) {
        this.validFrom = validFrom;
    }

    @Override
    @JsonProperty("validTo")
    public Calendar getValidTo() {
        return validTo;
    }

    @JsonProperty("validTo")
    public void setValidTo(Calendar validTo) {
        this.validTo = validTo;
    }

    @Override
    @JsonProperty("version")
    public Integer getVersion() {
        return version;
    }

    @JsonProperty("version")
    public void setVersion(Integer version) {
        this.version = version;
    }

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
