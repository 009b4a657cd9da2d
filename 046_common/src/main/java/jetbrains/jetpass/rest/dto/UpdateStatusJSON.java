package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.UpdateStatus;
import jetbrains.jetpass.api.settings.UpdateStatus.Update;

/**
 * The JSON form of {@link UpdateStatus}.
 */
public class UpdateStatusJSON implements UpdateStatus {
    private UpdateJSON update;
    private boolean succeed;

    public UpdateStatusJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public UpdateStatusJSON(UpdateStatus that) {
        if (that.getUpdate() != null) {
            setUpdate(new UpdateJSON(that.getUpdate()));
        }
        this.succeed = that.isSucceed();
    }

    @Override
    @JsonProperty("update")
    public UpdateJSON getUpdate() {
        return update;
    }

    @JsonProperty("update")
    public void setUpdate(UpdateJSON update) {
        this.update = update;
    }

    @Override
    @JsonProperty("succeed")
    public boolean isSucceed() {
        return succeed;
    }

    @JsonProperty("succeed")
    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

}
