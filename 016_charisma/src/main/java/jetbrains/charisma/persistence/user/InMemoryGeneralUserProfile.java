/*
 * General user profile kept entirely in this object's fields. The filter folder, last created
 * issue, markdown flag and locale can be set and are remembered only in memory. Time zone and date
 * format come from application metadata, and feature tracking, password change and online status
 * are fixed. The setters for time zone, date format, online status and batch silent apply throw
 * UnsupportedOperationException. Fields are `volatile`, so a value set on one thread is visible to
 * other threads reading the same instance.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

public class InMemoryGeneralUserProfile implements GeneralUserProfile {

    /**
     * Nothing here is persisted, so these values last only as long as this instance.
     */
    private volatile Entity issueFolder;
    private volatile Entity lastCreatedIssue;
    /**
     * Markdown defaults to on until `setUseMarkdown` changes it.
     */
    private volatile boolean useMarkdown = true;
    /**
     * A null value means "not chosen"; `getLocale` then falls back to the application locale.
     */
    private volatile Locale locale;

    public boolean shouldChangePassword() {
        return false;
    }

    public void saveAsSeen(Feature feature) {
        // nop
    }

    public boolean isUnseen(Feature feature) {
        return false;
    }


    public Entity getUser() {
        return ((UserService) ServiceLocator.getBean("userService")).getGuest();
    }

    public Entity getFilterFolder() {
        return issueFolder;
    }

    public Entity getLastCreatedIssue() {
        return lastCreatedIssue;
    }

    public boolean isTrackOnlineStatus() {
        return false;
    }

    public boolean isSuggestBatchSilentApply() {
        return false;
    }

    public void setFilterFolder(Entity folder) {
        issueFolder = folder;
    }

    public void setLastCreatedIssue(Entity issue) {
        lastCreatedIssue = issue;
    }

    public void setTrackOnlineStatus(boolean isTrackOnlineStatus) {
        unsupported();
    }

    public void setSuggestBatchSilentApply(boolean isSuggestBatchSilentApply) {
        unsupported();
    }

    private void unsupported() {
        throw new UnsupportedOperationException("This user profile is immutable");
    }

    public DateTimeZone getTimeZone() {
        // Looks up the current request's holder without creating one, so a time zone already fixed
        // for the request takes precedence.
        IssueRequestDataHolder d = IssueRequestDataHolder.getDontCreate();
        if (d != null) {
            return d.getMyTimeZone();
        }
        // Without a request holder, the application metadata's time zone is read inside a
        // transaction opened by `_Txn.eval`.
        return (DateTimeZone) _Txn.eval(new _FunctionTypes._return_P0_E0<DateTimeZone>() {
            public DateTimeZone invoke() {
                return ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getTimeZone((Entity) ServiceLocator.getBean("applicationMetaData"));
            }
        });
    }

    public void setTimeZone(DateTimeZone timeZone) {
        unsupported();
    }

    public String getDateFieldFormat() {
        // Reads the application-wide default directly from the metadata bean, with no transaction
        // of its own, unlike `getTimeZone`.
        return (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "defaultDateFieldFormat", String.class, null);
    }

    public void setDateFieldFormat(String dateFieldFormat) {
        unsupported();
    }


    public void setUseMarkdown(boolean useMarkdown) {
        this.useMarkdown = useMarkdown;
    }

    public boolean isUseMarkdown() {
        return this.useMarkdown;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        // Example: with no `setLocale` call, the locale is null and the application-wide locale
        // from ApplicationMetaDataImpl is returned.
        if (locale == null) {
            return ApplicationMetaDataImpl.getLocale();
        }
        return locale;
    }

}
