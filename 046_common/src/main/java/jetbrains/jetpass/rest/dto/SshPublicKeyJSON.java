package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.SshPublicKey;

/**
 * The JSON form of {@link SshPublicKey}.
 */
public class SshPublicKeyJSON implements SshPublicKey {
    private String comment;
    private String data;
    private String fingerPrint;
    private String openSshKey;

    public SshPublicKeyJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public SshPublicKeyJSON(SshPublicKey that) {
        this.comment = that.getComment();
        this.data = that.getData();
        this.fingerPrint = that.getFingerPrint();
        this.openSshKey = that.getOpenSshKey();
    }

    @Override
    @JsonProperty("comment")
    public String getComment() {
        return comment;
    }

    @JsonProperty("comment")
    public void setComment(String comment) {
        this.comment = comment;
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

    @Override
    @JsonProperty("fingerPrint")
    public String getFingerPrint() {
        return fingerPrint;
    }

    @JsonProperty("fingerPrint")
    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    @Override
    @JsonProperty("openSshKey")
    public String getOpenSshKey() {
        return openSshKey;
    }

    @JsonProperty("openSshKey")
    public void setOpenSshKey(String openSshKey) {
        this.openSshKey = openSshKey;
    }

}
