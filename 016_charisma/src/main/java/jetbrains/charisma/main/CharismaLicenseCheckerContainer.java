package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.DiskSpaceManagement;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.ring.license.License;
import jetbrains.ring.license.LicenseFlag;
import jetbrains.ring.license.LicenseType;
import jetbrains.ring.license.Product;
import jetbrains.ring.license.BuildStatus;
import jetbrains.ring.license.checker.ApplicationDescriptor;
import jetbrains.ring.license.checker.LicenseChecker;
import jetbrains.ring.license.checker.LicenseCheckerImpl;
import jetbrains.ring.license.checker.LicenseLimitException;
import jetbrains.ring.license.reader.LicenseReader;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.CentralManager;

/**
 * The "charismaLicenseChecker" bean: the licence stored in the application metadata (user name
 * and key), read and checked against the running application, and the limits it sets. Without a
 * valid licence there is an error to show and every limit is zero: nothing is allowed.
 * <p>
 * Callers that change what a limit counts (disk space, ...) synchronize on this bean.
 */
public class CharismaLicenseCheckerContainer {
  protected static Log log = LogFactory.getLog(CharismaLicenseCheckerContainer.class);

  /**
   * PermGen below this size (bytes) is too little to run the application.
   */
  private static final long MIN_PERM_GEN = 128L * 1024 * 1024;

  private final LicenseReader reader = new LicenseReader();
  private List<LicenseParamsChangeListener> listeners = new ArrayList<LicenseParamsChangeListener>();

  private String checkedName;
  private String checkedKey;
  private CheckResult checked;
  private LicenseParamsShort params = new LicenseParamsShort(0L, false, 0);

  public void setListeners(List<LicenseParamsChangeListener> listeners) {
    this.listeners = listeners;
  }

  /**
   * The result of reading and checking a licence: the licence, or the error why it is refused.
   */
  public static class CheckResult {
    private final License license;
    private final String error;

    private CheckResult(License license, String error) {
      this.license = license;
      this.error = error;
    }

    public License getLicense() {
      return license;
    }

    public String getError() {
      return error;
    }
  }

  /**
   * What listeners are told about a licence: when it was generated, whether it is for a hosted
   * installation, and how many users it allows.
   */
  public static class LicenseParamsShort {
    private final long generationTime;
    private final boolean hosted;
    private final int userCount;

    public LicenseParamsShort(long generationTime, boolean hosted, int userCount) {
      this.generationTime = generationTime;
      this.hosted = hosted;
      this.userCount = userCount;
    }

    public long getGenerationTime() {
      return generationTime;
    }

    public boolean getHosted() {
      return hosted;
    }

    public int getUserCount() {
      return userCount;
    }
  }

  /**
   * Reads and checks the given licence against this application.
   */
  public CheckResult check(String licenseName, String licenseKey) {
    if (licenseKey == null || licenseKey.trim().length() == 0) {
      return new CheckResult(null, localized("CharismaLicenseChecker.License_key_is_empty", "License key is empty"));
    }
    try {
      License license = reader.read(licenseName, licenseKey.trim());
      LicenseChecker checker = new LicenseCheckerImpl(license, new RunningApplication());
      checker.checkProduct();
      checker.checkHosted();
      checker.checkExpiration();
      checker.checkUpgradeExpiration();
      checker.checkMinorVersion();
      checker.checkBuild();
      return new CheckResult(license, null);
    } catch (Exception e) {
      return new CheckResult(null, e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }

  /**
   * The check of the licence stored in the application metadata; read again when the stored name
   * or key changed.
   */
  public synchronized CheckResult getStored() {
    String[] stored = _Txn.evalReadonly(new _FunctionTypes._return_P0_E0<String[]>() {
      public String[] invoke() {
        Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
        return new String[]{PrimitiveAssociationSemantics.getBlobAsString(metaData, "username"), PrimitiveAssociationSemantics.getBlobAsString(metaData, "license")};
      }
    });
    if (checked == null || !same(stored[0], checkedName) || !same(stored[1], checkedKey)) {
      checked = check(stored[0], stored[1]);
      checkedName = stored[0];
      checkedKey = stored[1];
      licenseChanged(checked.getLicense());
    }
    return checked;
  }

  private void licenseChanged(License license) {
    if (license == null) {
      return;
    }
    LicenseParamsShort old = params;
    params = new LicenseParamsShort(license.getGenerationTime(), license.isHosted(), license.getUserCount());
    for (LicenseParamsChangeListener listener : listeners) {
      if (listener.isActive()) {
        listener.handle(old, params);
      }
    }
  }

  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public License getLicense() {
    return getStored().getLicense();
  }

  public String getLicenseError() {
    return getStored().getError();
  }

  public int getUserCount() {
    License license = getLicense();
    return license == null ? 0 : license.getUserCount();
  }

  public int getProjectCount() {
    License license = getLicense();
    return license == null ? 0 : license.getProjectCount();
  }

  public long getIssueCount() {
    License license = getLicense();
    return license == null ? 0L : license.getIssueCount();
  }

  /**
   * Licensed disk space in MB; Integer.MAX_VALUE is unlimited.
   */
  public int getDiskSpace() {
    License license = getLicense();
    return license == null ? 0 : license.getDiskSpace();
  }

  /**
   * When the licence ends (ms); Long.MAX_VALUE is never; 0 without a licence.
   */
  public long getLicenseExpirationTime() {
    License license = getLicense();
    return license == null ? 0L : license.getExpirationTime();
  }

  /**
   * Until when (ms) new builds are covered; Long.MAX_VALUE is forever; null without a licence.
   */
  public Long getLicenseFreeUpdateEnd() {
    License license = getLicense();
    return license == null ? null : license.getUpgradeExpirationTime();
  }

  public LicenseType getLicenseType() {
    License license = getLicense();
    return license == null ? null : license.getLicenseType();
  }

  /**
   * Whether the licence forbids what the flag names; without a licence everything is forbidden.
   */
  public boolean checkFlag(LicenseFlag flag) {
    License license = getLicense();
    if (license == null) {
      return true;
    }
    switch (flag) {
      case BAN_GUEST_FORBIDDEN:
        return license.isGuestBanForbidden();
      case CHANGE_LOGO_FORBIDDEN:
        return license.isLogoChangeForbidden();
      default:
        throw new IllegalArgumentException("Unknown licence flag " + flag);
    }
  }

  /**
   * Whether this build may run on the data of the stored licence: the build must be released
   * before the licence's free updates end. With no licence stored there is nothing to protect;
   * the licence error then stops the use of the application.
   */
  public boolean isFreeUpgradeAllowed() {
    License license = getLicense();
    if (license == null || license.getUpgradeExpirationTime() == Long.MAX_VALUE) {
      return true;
    }
    return releaseDate() <= license.getUpgradeExpirationTime();
  }

  public boolean isEnoughDiskSpace() {
    int diskSpace = getDiskSpace();
    if (diskSpace == Integer.MAX_VALUE) {
      return true;
    }
    long usedMb = ((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).getStorageSizeWithBackups() >> 20;
    return usedMb < diskSpace;
  }

  public void checkIsEnoughDiskSpace() {
    if (!isEnoughDiskSpace()) {
      throw new LicenseLimitException(localized("CharismaLicenseChecker.Not_enough_disk_space_according_to_your_license", "The disk space allowed by your license is used up."));
    }
  }

  /**
   * Whether the JVM's permanent generation (on JVMs that have one) is too small.
   */
  public boolean isNotEnoughPermGen() {
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
      if (pool.getName().contains("Perm Gen")) {
        long max = pool.getUsage().getMax();
        return max != -1 && max < MIN_PERM_GEN;
      }
    }
    return false;
  }

  private static String localized(String id, String fallback) {
    try {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(id);
    } catch (RuntimeException noMessage) {
      return fallback;
    }
  }

  private static long releaseDate() {
    return ((ReleaseDateManager) ServiceLocator.getBean("applicationReleaseDateManager")).getReleaseDate();
  }

  /**
   * The running application, as the licence checker sees it.
   */
  private static class RunningApplication implements ApplicationDescriptor {
    private final CentralManager centralManager = (CentralManager) ServiceLocator.getBean("centralManager");

    public Product getProduct() {
      return Product.YOUTRACK;
    }

    public long getReleaseDate() {
      return releaseDate();
    }

    private int versionPart(int index) {
      String[] parts = String.valueOf(centralManager.getAppicationVersion()).split("\\.");
      try {
        return parts.length > index ? Integer.parseInt(parts[index].trim()) : 0;
      } catch (NumberFormatException e) {
        return 0;
      }
    }

    public int getMajorVersion() {
      return versionPart(0);
    }

    public int getMinorVersion() {
      return versionPart(1);
    }

    public BuildStatus getBuildStatus() {
      return BuildStatus.RELEASE;
    }

    public int getBuildNumber() {
      try {
        return Integer.parseInt(String.valueOf(centralManager.getAppicationBuild()).trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }

    public boolean isHosted() {
      return ConfigurationUtil.isYoutrackHosted();
    }

    public int getUsersNumber() {
      return QueryOperations.getSize(jetbrains.charisma.persistence.user.UserImpl.filterBanned(jetbrains.charisma.persistence.user.UserImpl.all(), false));
    }

    public int getProjectNumber() {
      return QueryOperations.getSize(QueryOperations.queryGetAll("Project"));
    }

    public long getIssueNumber() {
      return QueryOperations.getSize(QueryOperations.queryGetAll("Issue"));
    }

    public int getDiskUsage() {
      return (int) (((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).getStorageSizeWithBackups() >> 20);
    }
  }
}
