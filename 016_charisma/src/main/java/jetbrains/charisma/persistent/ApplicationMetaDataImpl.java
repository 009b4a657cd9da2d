/*
 * Persistent behaviour for the single application settings entity. `_constructor` seeds its
 * defaults, and the before-flush trigger rejects license or logo changes the license checker
 * forbids and logs time zone changes. The accessors resolve locale, time zone, logo URL, counters
 * and license expiry warnings from the stored properties. Callers reach the behaviour through the
 * instance that `run` registers under the entity type name, and static helpers look it up again
 * through `DnqUtils`.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jetbrains.charisma.date.SuitableTimezones;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.ring.license.LicenseFlag;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ApplicationMetaDataImpl extends BasePersistentClassImpl {

  /**
   * Entity type name used both to register this behaviour instance and to create new entities of
   * this type.
   */
  private static String __ENTITY_TYPE__ = "ApplicationMetaData";

  public static final int LOGO_MAX_WIDTH = 250;
  public static final int LOGO_MAX_HEIGHT = 80;
  /**
   * 27*24*3600 stays an int (2,332,800), and only the final multiplication by 1000L widens it to
   * long, giving 2,332,800,000 ms without int overflow.
   */
  private static final long A_27_DAYS_MILLIS = 27 * 24 * 3600 * 1000L;

  /**
   * Shared "security" logger; the flush trigger writes default time zone changes here.
   */
  private static final Log securityLog = LogFactory.getLog("security");

  public ApplicationMetaDataImpl() {
    super();
  }

  public void run() {
    // Registers this object as the behaviour for the entity type; the static `constructor` and the
    // `getPersistentClassInstance` lookups below depend on it.
    DnqUtils.setPersistentClassInstance( __ENTITY_TYPE__, this );
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // Seeds defaults on creation: warnings shown, default server locale, a random UUID, a
    // 10*1024*1024 = 10,485,760 byte upload limit, and limits of 500 ordered issues and 500 export
    // items.
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "hideLicenseExpirationWarning", false, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "serverLocale", LocaleUtil.DEFAULT_LOCALE.toString(), String.class);
    PrimitiveAssociationSemantics.set(entity, "uuid", UUID.randomUUID().toString(), String.class);
    PrimitiveAssociationSemantics.set(entity, "maxUploadFileSize", 10*1024*1024, Long.class);
    PrimitiveAssociationSemantics.set(entity, "maxOrderedIssues", 500, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "maxExportItems", 500, Integer.class);
    return (Entity)entity;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // License validation runs only when the hosted-mode check returns false, and only if username
    // or license changed in this transaction.
    if (!ConfigurationUtil.isYoutrackHosted()) {
      if (EntityOperations.hasChanges(((TransientEntity)entity), "username") || EntityOperations.hasChanges(((TransientEntity)entity), "license")) {
        String licenseError = CharismaLicenseChecker.getLicenseError(PrimitiveAssociationSemantics.getBlobAsString(entity, "username"), PrimitiveAssociationSemantics.getBlobAsString(entity, "license"));
        if (licenseError != null) {
          // A removed entity cannot be attached to the validation error, so only the live entity
          // variant carries it.
          throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(licenseError)) : new ConstraintsValidationException(new UserConstraintValidationException(licenseError, ((TransientEntity)entity)));
        }
      }
    }
    // A logo change is rejected only when a logo is set, the logo association changed, and the
    // license carries `CHANGE_LOGO_FORBIDDEN`; clearing the logo to null is never blocked here.
    if (((!EntityOperations.equals(AssociationSemantics.getToOne(entity, "logo"), null)) && (EntityOperations.hasChanges(((TransientEntity)entity), "logo")) && (CharismaLicenseChecker.checkFlag(LicenseFlag.CHANGE_LOGO_FORBIDDEN)))) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData.Can_t_change_logo_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData.Can_t_change_logo_due_to_license_restrictions"), ((TransientEntity)entity)));
    }
    if (EntityOperations.hasChanges(((TransientEntity)entity), "defaultTimeZoneId")) {
      // Records both the previous and the new zone ID; either may be null when unset.
      securityLog.info("Default timezone has been changed from " + PrimitiveAssociationSemantics.getOldValue(((TransientEntity)entity), "defaultTimeZoneId", String.class, null) + " to " + PrimitiveAssociationSemantics.get(entity, "defaultTimeZoneId", String.class, null));
    }
  }

  public boolean refactoringApplied(final String uid, final Entity entity) {
    // True once any `RefactoringDescriptor` with this uid exists; the entity argument plays no
    // part in the query.
    return !QueryOperations.isEmpty(QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", uid)));
  }

  public void saveAsAppliedRefactoring(final String uid, final Entity entity) {
    // Checks before creating, so repeated calls with the same uid create at most one descriptor
    // within the transaction.
    final ApplicationMetaDataImpl instance = ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData"));
    if (!instance.refactoringApplied(uid, entity)) {
      RefactoringDescriptorImpl.constructor(uid);
    }
  }

  public void setLocale(final Locale locale, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "serverLocale", locale.toString(), String.class);
  }

  private boolean licenseFreeUpgradeEnd(Entity entity) {
    // True from 27 days before the free-update end onward, including after it has passed.
    return CharismaLicenseChecker.getLicenseFreeUpdateEnd() - A_27_DAYS_MILLIS < System.currentTimeMillis();
  }

  private boolean licenseWillExpireSoon(Entity entity) {
    // Example: an expiration 10 days from now minus 27 days lies 17 days in the past, so this
    // returns true.
    return CharismaLicenseChecker.getLicenseExpirationTime() - A_27_DAYS_MILLIS < System.currentTimeMillis();
  }

  /*package*/List<String> collectExpirationMessages(Entity entity) {
    List<String> expireMessages = ListSequence.fromList(new ArrayList<String>());
    // Nothing is collected when the admin hid the warnings; the stored Boolean is unboxed here, so
    // a null value would throw.
    if (!(((boolean)PrimitiveAssociationSemantics.get(entity, "hideLicenseExpirationWarning", Boolean.class, null)))) {
      if (!ConfigurationUtil.isYoutrackHosted()) {
        // The free-upgrade check is skipped in hosted mode, but the license expiry check below
        // still runs there.
        if (((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).licenseFreeUpgradeEnd(entity)) {
          Long licenseFreeUpdateEnd = CharismaLicenseChecker.getLicenseFreeUpdateEnd();
          // An end date already in the past gives the "already expired" text; otherwise the date
          // is printed in the current user's time zone and the localizer's locale.
          if (DateTimeOperations.compare(licenseFreeUpdateEnd, CompareType.LT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())) {
            expireMessages.add(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData._The_free_upgrade_period_for_this_YouTrack_instance_already_expired"));
          } else {
            expireMessages.add(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData._The_free_upgrade_period_for_this_YouTrack_instance_will_expire_on_{0}", DateTimeOperations.print(DateTimeOperations.convert(licenseFreeUpdateEnd, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateTimeFormat.fullDateTime(), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
          }
        }
      }
      if (licenseWillExpireSoon(entity)) {
        // Printed the same way as the free-upgrade date, using the current user's profile time
        // zone.
        ListSequence.fromList(expireMessages).addElement(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData._Your_license_for_this_YouTrack_instance_will_expire_on_{0}", DateTimeOperations.print(DateTimeOperations.convert(Long.valueOf(CharismaLicenseChecker.getLicenseExpirationTime()), ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateTimeFormat.fullDateTime(), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
      }
    }
    return expireMessages;
  }

  public String getLogoUrl(Entity app) {
    String url = UrlUtil.getClasspathResourceUri("/smartui/img/default/youtrack-sign.svg", true);
    // The bundled default sign is kept when no logo is set or when the license forbids a custom
    // logo, so a stored logo is hidden while the flag is on.
    if ((EntityOperations.equals(AssociationSemantics.getToOne(app, "logo"), null)) || CharismaLicenseChecker.checkFlag(LicenseFlag.CHANGE_LOGO_FORBIDDEN)) {
      // nop
    } else {
      final TBuilderContext ctx = new TBuilderContext();
      // URL of the stored logo file; the unused context object has no effect on it.
      url = UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(app, "logo"), null, null, true);
    }
    return url;
  }

  public boolean containsLogo(Entity app) {
    return !EntityOperations.equals(AssociationSemantics.getToOne(app, "logo"), null);
  }

  public static boolean isEmpty(final String str) {
    return str == null || str.length() == 0;
  }

  public String getDefaultTimeZoneId(Entity entity) {
    // A null or empty stored ID falls back to the default zone from the `suitableTimezones` bean.
    return isEmpty(((String)PrimitiveAssociationSemantics.get(entity, "defaultTimeZoneId", String.class, null))) ? ((SuitableTimezones)ServiceLocator.getBean("suitableTimezones")).getDefault().getID() : (String)PrimitiveAssociationSemantics.get(entity, "defaultTimeZoneId", String.class, null);
  }

  public long getCustomFieldNumber(Entity entity) {
    // Increments the entity's named "nextCFNumberGenerator" sequence in the current transient
    // session, so each call returns a new value.
    return PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextCFNumberGenerator");
  }

  public long getNextLinkId(Entity entity) {
    // Same scheme as custom field numbers but on a separate "linkId" sequence, so the two counters
    // advance independently.
    return PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "linkId");
  }

  public DateTimeZone getTimeZone(final Entity entity) {
    // Runs in a transaction so it also works when called outside one; Joda's `forID` throws for an
    // unknown stored ID.
    return _Txn.eval(new _FunctionTypes._return_P0_E0<DateTimeZone>() {
      public DateTimeZone invoke() {
        return DateTimeZone.forID(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).getDefaultTimeZoneId(entity));
      }
    });
  }

  public String getLocaleInternalIdentifier(Entity entity) {
    return (String)PrimitiveAssociationSemantics.get(entity, "serverLocale", String.class, null);
  }

  public Locale getLocaleData(Entity entity) {
    String serverLocale = (String)PrimitiveAssociationSemantics.get(entity, "serverLocale", String.class, null);
    // A missing locale is written back as the default before lookup, so this read path can modify
    // the entity.
    if (serverLocale == null) {
      PrimitiveAssociationSemantics.set(entity, "serverLocale", LocaleUtil.DEFAULT_LOCALE.toString(), String.class);
      serverLocale = (String)PrimitiveAssociationSemantics.get(entity, "serverLocale", String.class, null);
    }
    LocaleEntry localeEntry = ((Localizer)ServiceLocator.getBean("localizer")).byLocaleId(serverLocale);
    // A stored ID the localizer does not know, such as a custom translation no longer configured,
    // fails hard rather than falling back.
    if (localeEntry == null) {
      throw new IllegalStateException("Cannot find your custom locale " + serverLocale + " Probably you've lost the parameter 'jetbrains.mps.webr.i18n.custom-translations'");
    }
    return localeEntry.getLocale();
  }

  // constructor
  public static Entity constructor() {
    // Requires `run` to have registered the behaviour for `__ENTITY_TYPE__`; otherwise the lookup
    // yields no instance to construct with.
    return ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Locale getLocale() {
    // Without an "applicationMetaData" bean, as before the settings entity is available, the
    // default locale is returned and no transaction is opened.
    if (ServiceLocator.beanDefined("applicationMetaData")) {
      return _Txn.eval(new _FunctionTypes._return_P0_E0<Locale>() {
        public Locale invoke() {
          return ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance((Entity)ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLocaleData((Entity)ServiceLocator.getBean("applicationMetaData"));
        }
      });
    }
    return LocaleUtil.DEFAULT_LOCALE;
  }
}
