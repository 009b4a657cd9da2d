package jetbrains.jetpass.api.settings;

/**
 * A UI language: the name is the tag (for example "en" or "pt_BR"), region is null for a bare language.
 */
public interface Locale {

    String getName();

    String getLanguage();

    String getRegion();
}
