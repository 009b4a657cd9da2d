package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Calendar;
import jetbrains.jetpass.api.settings.UpdateStatus.Update;

/**
 * The JSON form of {@link Update}.
 */
public class UpdateJSON implements Update {
    private Calendar date;
    private String downloadUrl;
    private String message;
    private boolean free;

    public UpdateJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public UpdateJSON(Update that) {
        this.date = that.getDate();
        this.downloadUrl = that.getDownloadUrl();
        this.message = that.getMessage();
        this.free = that.isFree();
    }

    @Override
    @JsonProperty("date")
    public Calendar getDate() {
        return date;
    }

    @JsonProperty("date")
    public void setDate(Calendar date) {
        this.date = date;
    }

    @Override
    @JsonProperty("downloadUrl")
    public String getDownloadUrl() {
        return downloadUrl;
    }

    @JsonProperty("downloadUrl")
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    @JsonProperty("free")
    public boolean isFree() {
        return free;
    }

    @JsonProperty("free")
    public void setFree(boolean free) {
        this.free = free;
    }

}
