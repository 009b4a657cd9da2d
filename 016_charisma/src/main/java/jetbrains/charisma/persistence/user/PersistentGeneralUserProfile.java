/*
 * Adapts a user entity to GeneralUserProfile by reading and writing properties of the user's
 * linked "profile" entity, which is looked up again on every call. Several flags are stored
 * inverted: "disable..." fields and "useWiki" hold the negation of what the getters and setters
 * expose. The time zone and date format are taken first from the current IssueRequestDataHolder
 * when one exists; otherwise they are read inside a _Txn.eval transaction. The date format and
 * locale setters store null when the value matches the application default, so the getters fall
 * back to the shared default.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.charisma.date.SuitableTimezones;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.LocalizationService;

import org.joda.time.DateTimeZone;

public class PersistentGeneralUserProfile implements GeneralUserProfile {
  private final Entity user;

  public PersistentGeneralUserProfile(Entity user) {
    this.user = user;
  }

  @Override
  public void saveAsSeen(Feature feature) {
    ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "UserProfile")).saveAsSeen(feature, AssociationSemantics.<Entity>getToOne(this.user, "profile"));
  }

  @Override
  public boolean isUnseen(Feature feature) {
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "UserProfile")).isUnseen(feature, AssociationSemantics.<Entity>getToOne(this.user, "profile"));
  }

  @Override
  public Entity getUser() {
    return user;
  }

  @Override
  public boolean isSuggestBatchSilentApply() {
    // The stored flag means "disabled", so the result is its negation; the setter below writes the
    // negated argument.
    return !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "disableSilentApplySuggest", Boolean.class, null));
  }

  @Override
  public Entity getFilterFolder() {
    return AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "filterFolder");
  }

  @Override
  public Entity getLastCreatedIssue() {
    return AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "lastCreated");
  }

  @Override
  public boolean isTrackOnlineStatus() {
    return !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "disableTrackingOnlineStatus", Boolean.class, null));
  }

  @Override
  public void setFilterFolder(Entity folder) {
    DirectedAssociationSemantics.setToOne(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "filterFolder", folder);
  }

  @Override
  public void setLastCreatedIssue(Entity issue) {
    DirectedAssociationSemantics.setToOne(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "lastCreated", issue);
  }

  @Override
  public void setTrackOnlineStatus(boolean track) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "disableTrackingOnlineStatus", !(track), Boolean.class);
  }

  @Override
  public void setSuggestBatchSilentApply(boolean suggest) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "disableSilentApplySuggest", !(suggest), Boolean.class);
  }

  @Override
  public DateTimeZone getTimeZone() {
    // A holder already present for the current request takes precedence over the stored profile
    // value.
    IssueRequestDataHolder d = IssueRequestDataHolder.getDontCreate();

    if (d != null) {
      return d.getMyTimeZone();
    }

    // Reads the stored timezone id within a transaction and resolves it through the
    // suitableTimezones bean.
    return (DateTimeZone) _Txn.eval(new _FunctionTypes._return_P0_E0<DateTimeZone>() {
      public DateTimeZone invoke() {
        return ((SuitableTimezones) ServiceLocator.getBean("suitableTimezones")).getTimezone((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(PersistentGeneralUserProfile.this.user, "profile"), "timezoneId", String.class, null));
      }
    });
  }

  @Override
  public String getDateFieldFormat() {
    final IssueRequestDataHolder d = IssueRequestDataHolder.getDontCreate();

    if (d != null) {
      return d.getDateFieldFormat();
    }
    return (String) _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        String format = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(PersistentGeneralUserProfile.this.user, "profile"), "dateFieldFormatName", String.class, null);
        // A null profile value falls back to the application's defaultDateFieldFormat, read at
        // call time.
        return format != null ? format : (String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "defaultDateFieldFormat", String.class, null);
      }
    });
  }

  @Override
  public void setDateFieldFormat(String format) {
    // Storing null for a value equal to the current default makes the getter follow any later
    // change of the application default.
    if (objectsEqual(format, PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "defaultDateFieldFormat", String.class, null))) {
      format = null;
    }
    PrimitiveAssociationSemantics.set(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "dateFieldFormatName", format, String.class);
  }

  @Override
  public void setTimeZone(DateTimeZone tz) {
    // tz must not be null, since its id is read directly.
    PrimitiveAssociationSemantics.set(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "timezoneId", tz.getID(), String.class);
  }

  @Override
  public void setUseMarkdown(boolean useMarkdown) {
    // Stored as "useWiki", so true in the profile means markdown is off; isUseMarkdown negates it
    // back.
    PrimitiveAssociationSemantics.set(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "useWiki", !(useMarkdown), Boolean.class);
  }

  @Override
  public boolean isUseMarkdown() {
    return !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "useWiki", Boolean.class, null));
  }

  @Override
  public void setLocale(Locale locale) {
    String localeString = (locale != null ? locale.toString() : null);
    // A null locale, or one matching the application's locale identifier, is stored as null;
    // getLocale then returns the server locale.
    if (localeString != null && localeString.equals(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLocaleInternalIdentifier(((Entity) ServiceLocator.getBean("applicationMetaData"))))) {
      localeString = null;
    }
    PrimitiveAssociationSemantics.set(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "locale", localeString, String.class);
  }

  @Override
  public Locale getLocale() {
    String locale = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(this.user, "profile"), "locale", String.class, null);
    if (locale != null) {
      String userLocale = locale;
      // A stored custom locale id must resolve through the localizer; otherwise the getter throws
      // instead of falling back.
      LocaleEntry localeEntry = ((Localizer) ServiceLocator.getBean("localizer")).byLocaleId(userLocale);
      if (localeEntry == null) {
        throw new IllegalStateException("Cannot find your custom locale " + userLocale + " Probably you've lost the parameter 'jetbrains.mps.webr.i18n.custom-translations'");
      }
      return localeEntry.getLocale();
    }
    return ((LocalizationService) ServiceLocator.getBean("localizationController")).getServerLocale();
  }

  private static boolean objectsEqual(Object left, Object right) {
    // Null-safe equality: two nulls are equal, and null never equals a non-null value.
    return left != null ? left.equals(right) : left == right;
  }
}
