package jetbrains.jetpass.api.settings;

import java.util.Calendar;

/**
 * Result of an update check; getUpdate is null when nothing newer is available.
 */
public interface UpdateStatus {

    boolean isSucceed();

    Update getUpdate();

    interface Update {

        String getMessage();

        boolean isFree();

        String getDownloadUrl();

        Calendar getDate();
    }
}
