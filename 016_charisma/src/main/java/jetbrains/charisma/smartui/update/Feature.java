package jetbrains.charisma.smartui.update;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A new feature the users are told about once: a token that identifies it (kept in the profiles
 * of the users who have seen it) and the date it was released (users registered after it are not
 * told). Configured as a bean of the "featureList".
 */
public class Feature {
  private String token;
  private Long releaseDate;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  /**
   * The release date in ms, or null when not set.
   */
  public Long getReleaseDate() {
    return releaseDate;
  }

  /**
   * @param releaseDate as "yyyy-MM-dd" (UTC)
   */
  public void setReleaseDate(String releaseDate) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      this.releaseDate = format.parse(releaseDate.trim()).getTime();
    } catch (ParseException e) {
      throw new IllegalArgumentException("Release date must be given as yyyy-MM-dd: " + releaseDate, e);
    }
  }

  public boolean isUnseen(Entity user) {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(user).isUnseen(this);
  }

  public void saveAsSeen(Entity user) {
    ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(user).saveAsSeen(this);
  }
}
