/*
 * Builds the list of license limitations: each entry pairs a name, a value measured from the live
 * data, a value from CharismaLicenseChecker and a fourth value. Users, projects, issues and disk
 * space are measured by queries or services, while expiration and free-update dates become
 * TimeLimitation entries. Hosted mode adds a private-projects entry, moves the reported expiration
 * earlier for non-trial licenses and drops the free-update entry. The user count prefers the Hub's
 * licensed, non-banned total and falls back to counting local non-banned users.
 */
package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DiskSpaceManagement;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.ring.license.LicenseFlag;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.ring.RingAPI;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.core.security.Permissions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class LicenseLimitationProvider {
  protected static Log log = LogFactory.getLog(LicenseLimitationProvider.class);

  public Collection<Limitation> getLimitations() {
    Collection<Limitation> limitations = new ArrayList<Limitation>();
    long licenseExpirationTime = CharismaLicenseChecker.getLicenseExpirationTime();
    Long licenseFreeUpdateEnd = CharismaLicenseChecker.getLicenseFreeUpdateEnd();
    boolean banGuestForbidden = CharismaLicenseChecker.checkFlag(LicenseFlag.BAN_GUEST_FORBIDDEN);

    // The user count may query the Hub; see getUserCountForLicenseCheck.
    limitations.add(new Limitation("user_count", getUserCountForLicenseCheck(), CharismaLicenseChecker.getUserCount(), Integer.MAX_VALUE));
    limitations.add(new Limitation("project_count", QueryOperations.getSize(QueryOperations.queryGetAll("Project")), CharismaLicenseChecker.getProjectCount(), Integer.MAX_VALUE));
    limitations.add(new Limitation("issue_count", QueryOperations.roughSize(((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted(((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted(QueryOperations.queryGetAll("Issue")))), CharismaLicenseChecker.getIssueCount(), Long.MAX_VALUE));

    // If the license disk allowance is Integer.MAX_VALUE, storage is not measured and 0 is
    // reported; otherwise the byte size with backups is shifted right by 20, i.e. divided by
    // 1,048,576, so 3,145,728 bytes reports 3 (MB).
    limitations.add(new Limitation("disk_space", CharismaLicenseChecker.getDiskSpace() == Integer.MAX_VALUE ? 0L : ((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).getStorageSizeWithBackups() >> 20, CharismaLicenseChecker.getDiskSpace(), Integer.MAX_VALUE));

    if (ConfigurationUtil.isYoutrackHosted()) {
      // Only for hosted instances; the license-side value is 0 when guest banning is forbidden and
      // 1 otherwise.
      limitations.add(new Limitation("private_projects", 0, banGuestForbidden ? 0 : 1, 0));
    }

    // Long.MAX_VALUE marks a license with no expiration and is also passed as the fourth value.
    if (Long.MAX_VALUE == licenseExpirationTime) {
      limitations.add(new TimeLimitation("expiration_date", 0, licenseExpirationTime, licenseExpirationTime));
    } else {
      // Hosted non-trial licenses report expiry 30 days early: an expiry of T ms becomes T −
      // 2,592,000,000 ms.
      if (ConfigurationUtil.isYoutrackHosted() && !isTrial()) {
        licenseExpirationTime -= TimeUnit.DAYS.toMillis(30);
      }
      limitations.add(new TimeLimitation("expiration_date", 0, licenseExpirationTime, 0));
    }

    // Free-update end is listed only when it compares as not equal to null, is not Long.MAX_VALUE
    // and the instance is not hosted.
    if (DateTimeOperations.compare(licenseFreeUpdateEnd, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && licenseFreeUpdateEnd != Long.MAX_VALUE &&
        !ConfigurationUtil.isYoutrackHosted()) {
      limitations.add(new TimeLimitation("free_update_end", 0, licenseFreeUpdateEnd, 0));
    }

    // The flag is reported as 1 when changing the logo is forbidden and 0 otherwise.
    limitations.add(new Limitation("change_logo_forbidden", 0, CharismaLicenseChecker.checkFlag(LicenseFlag.CHANGE_LOGO_FORBIDDEN) ? 1 : 0, 0));

    return limitations;

  }

  public boolean isTrial() {
    return CharismaLicenseChecker.getLicenseType_() == 2;
  }

  @SuppressWarnings("unchecked")
  public int getUserCountForLicenseCheck() {
    // Runs in a read-only transaction; without an embedded Hub it asks the Hub for users licensed
    // for this service and not banned, and a null or zero total, or any exception (logged), falls
    // back to the local count.
    return (Integer) _Txn.evalReadonly(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        if (!((RingConfig) ServiceLocator.getBean("ringConfig")).hasEmbeddedHub()) {
          try {
            UserClient client = ((RingAPI) ServiceLocator.getBean("ringApi")).getRingClient().getUserClient();
            UserClient.Filter filter = UserClient.filter();
            filter.query("hasLicense: {" + ((RingConfig) ServiceLocator.getBean("ringConfig")).getYouTrackServiceId() + "}" + " and not is: banned");
            Integer total = client.getUserPage(filter, Partial.user(Partial.User.ID)).getTotal();
            return total == null || total == 0 ? countLocalNonBannedUsers() : total;
          } catch (Exception e) {
            if (log.isWarnEnabled()) {
              log.warn("License limitation provider can't get user count from Hub, falling back to local user count", e);
            }
          }
        }
        return countLocalNonBannedUsers();
      }
    });
  }

  /**
   * Counts local users whose banned filter is false.
   */
  private int countLocalNonBannedUsers() {
    return QueryOperations.getSize(UserImpl.filterBanned(UserImpl.all(), false));
  }

}
