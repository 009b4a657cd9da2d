/*
 * Serves banner HTML read from a file whose path sits in a system property, and hides it from a
 * user who has already seen the current version. updateContent reads the file, computes its CRC32
 * checksum and writes that number in place of the placeholder token in the text. getContent
 * returns the text only while isSeenBanner finds no record of it for the current user. A signed-in
 * user's record is the checksum stored on their user entity, so a changed file shows again; a
 * guest's record is a session flag set by rememberSeenBanner.
 */
package jetbrains.charisma.banner;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.File;
import java.io.FileReader;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.Header;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class BannerHeader implements Header {
  /**
   * Key of the system property that holds the banner file path.
   */
  private static String PATH = "jetbrains.youtrack.banner.path";
  /**
   * Used twice: as the name of the user-entity property that stores the seen checksum, and as the
   * token replaced by the checksum in the file text.
   */
  private static String CHECKSUM_PROPERTY = "__bannerChecksum__";
  protected static Log log = LogFactory.getLog(BannerHeader.class);

  /**
   * Null after a failed read, so getContent then returns an empty string.
   */
  private String conent;
  /**
   * Only changed by a successful read; a failed read leaves the previous value.
   */
  private long checksum;

  public BannerHeader() {
    updateContent();
  }

  public String getContent() {
    if (conent != null && conent.length() > 0 && !isSeenBanner()) {
      return conent;
    }
    return "";
  }

  private boolean isSeenBanner() {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User"))
      .isGuest(user)) {
      Long userChecksum = (Long) PrimitiveAssociationSemantics.get(user, CHECKSUM_PROPERTY, Long.class, null);
      // A checksum kept from an older file differs from the current one, so the banner counts as
      // unseen again.
      return userChecksum != null && userChecksum == checksum;
    } else {
      Boolean seen = (Boolean) BaseApplication.getSessionField("guestSawBanner", true);
      // A missing session field counts as not seen.
      return seen != null && seen;
    }
  }

  /**
   * The argument is stored as given and is not compared with the current checksum; for guests it
   * is ignored and only the session flag is set.
   */
  public void rememberSeenBanner(final long checksum) {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User"))
      .isGuest(user)) {
      BaseApplication.setSessionField("guestSawBanner", true, true);
    } else {
      PrimitiveAssociationSemantics.set(user, CHECKSUM_PROPERTY, checksum);
    }

  }

  public void updateContent() {
    final String path = getPath();
    // A null or empty path leaves the earlier content and checksum as they were.
    if (path != null && path.length() > 0) {
      try {
        File f = new File(path);
        long _checksum = FileUtils.checksumCRC32(f);
        final String content = FileUtils.readFileToString(f);
        // For example, with a CRC32 of 12345 every occurrence of the token in the file becomes
        // "12345".
        conent = content.replaceAll(CHECKSUM_PROPERTY, String.valueOf(_checksum));
        checksum = _checksum;
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("Can not read banner from file [" + path + "]", e);
        }
        conent = null;
      }
    }
  }

  public boolean updatePath(String path) {
    // The property is set before the check, so it changes even when false is returned for a
    // missing path or a directory.
    System.setProperty(PATH, path);
    File f = new File(path);
    return f.isFile() && f.exists();
  }

  private String getPath() {
    return System.getProperty(PATH);
  }
}
