package jetbrains.charisma.main;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The "applicationReleaseDateManager" bean: the release date of the running build, set from the
 * configuration as "yyyy-MM-dd" (UTC).
 */
public class ReleaseDateManager {
  private long releaseDate;

  public void setReleaseDate(String releaseDate) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      this.releaseDate = format.parse(releaseDate.trim()).getTime();
    } catch (ParseException e) {
      throw new IllegalArgumentException("Release date must be given as yyyy-MM-dd: " + releaseDate, e);
    }
  }

  /**
   * The release date in ms.
   */
  public long getReleaseDate() {
    return releaseDate;
  }

  /**
   * The release date as a medium date in the current locale, e.g. "Mar 5, 2018".
   */
  public String getFormattedReleaseDate() {
    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(releaseDate));
  }
}
