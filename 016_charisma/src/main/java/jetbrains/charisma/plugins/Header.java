package jetbrains.charisma.plugins;

/**
 * A header shown at the top of the pages (e.g. BannerHeader): its HTML content for the current
 * user, or null/empty when there is nothing to show.
 */
public interface Header {
  String getContent();
}
