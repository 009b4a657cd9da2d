// Stand-in for the MPS internationalization runtime (jetbrains.mps.internationalization.runtime),
// written from the project's callers.
package jetbrains.mps.internationalization.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * Holds the messages of every supported locale, read from properties resource bundles (UTF-8) on
 * the class path and from the custom translations folder.
 * <p>
 * For each base name (default "messages") the messages of locale ll_CC are those of
 * "base_ll_CC.properties" over "base_ll.properties" over "base.properties" (the default messages,
 * those of {@link LocaleUtil#DEFAULT_LOCALE}); every class path resource of that name counts, the
 * first one found winning, and earlier base names win over later ones.
 * <p>
 * The supported locales are {@link LocaleUtil#DEFAULT_LOCALE}, the locales listed in
 * {@link #setLocales} and the custom locales: the folders named like "de_DE" in the folder given by
 * the system property {@code jetbrains.mps.webr.i18n.custom-translations}, whose *.properties
 * files (in name order) add to or override the bundled messages of that locale.
 */
public class MessagesContainer {
  public static final String CUSTOM_TRANSLATIONS_PROPERTY = "jetbrains.mps.webr.i18n.custom-translations";

  private static final Log log = LogFactory.getLog(MessagesContainer.class);
  private static final Pattern CUSTOM_LOCALE_FOLDER = Pattern.compile("[a-z]+[_-][A-Z]+");

  private List<String> baseNames = Collections.singletonList("messages");
  private List<Locale> bundledLocales = Collections.singletonList(LocaleUtil.DEFAULT_LOCALE);
  private String customTranslationsLocation;
  private boolean customTranslationsLocationSet;

  private final ConcurrentMap<Locale, LocaleMessages> messagesByLocale = new ConcurrentHashMap<Locale, LocaleMessages>();
  private volatile Map<Locale, File> customLocaleFolders;
  private volatile List<LocaleEntry> supportedLocales;
  private volatile List<LocaleEntry> customLocales;

  /**
   * Class path names of the bundles, without locale suffix and ".properties", e.g.
   * "jetbrains/charisma/messages".
   */
  public void setBaseNames(List<String> baseNames) {
    this.baseNames = new ArrayList<String>(baseNames);
    reset();
  }

  /**
   * Ids of the bundled locales, e.g. "de_DE"; the default locale is always supported.
   */
  public void setLocales(List<String> localeIds) {
    List<Locale> locales = new ArrayList<Locale>();
    locales.add(LocaleUtil.DEFAULT_LOCALE);
    for (String id : localeIds) {
      Locale locale = parseLocaleId(id);
      if (!locales.contains(locale)) {
        locales.add(locale);
      }
    }
    this.bundledLocales = locales;
    reset();
  }

  /**
   * The custom translations folder, in place of the one the system property names.
   */
  public void setCustomTranslationsLocation(String location) {
    this.customTranslationsLocation = location;
    this.customTranslationsLocationSet = true;
    reset();
  }

  /**
   * Drops the loaded messages and locales, so that they are read again (custom translations too).
   */
  public void reload() {
    reset();
  }

  private synchronized void reset() {
    messagesByLocale.clear();
    customLocaleFolders = null;
    supportedLocales = null;
    customLocales = null;
  }

  /**
   * The messages of the supported locale equal to the given one, else of the supported locale of
   * the same language; null when no supported locale matches.
   */
  public LocaleMessages getMessages(Locale locale) {
    LocaleEntry entry = findSupported(locale);
    if (entry == null) {
      return null;
    }
    Locale supported = entry.getLocale();
    LocaleMessages messages = messagesByLocale.get(supported);
    if (messages == null) {
      messages = new LocaleMessages(supported, loadMessages(supported));
      LocaleMessages existing = messagesByLocale.putIfAbsent(supported, messages);
      if (existing != null) {
        messages = existing;
      }
    }
    return messages;
  }

  public List<LocaleEntry> getSupportedLocales() {
    initLocales();
    return supportedLocales;
  }

  public List<LocaleEntry> getCustomLocales() {
    initLocales();
    return customLocales;
  }

  /**
   * The supported locale whose id (Locale.toString(), e.g. "en_US") is the given one, or null.
   */
  public LocaleEntry byLocaleId(String id) {
    for (LocaleEntry entry : getSupportedLocales()) {
      if (entry.getLocale().toString().equals(id)) {
        return entry;
      }
    }
    return null;
  }

  private LocaleEntry findSupported(Locale locale) {
    if (locale == null) {
      return null;
    }
    List<LocaleEntry> supported = getSupportedLocales();
    for (LocaleEntry entry : supported) {
      if (entry.getLocale().equals(locale)) {
        return entry;
      }
    }
    for (LocaleEntry entry : supported) {
      if (entry.getLocale().getLanguage().equals(locale.getLanguage())) {
        return entry;
      }
    }
    return null;
  }

  private synchronized void initLocales() {
    if (supportedLocales != null) {
      return;
    }
    Map<Locale, File> folders = findCustomLocaleFolders();
    Map<Locale, LocaleEntry> entries = new LinkedHashMap<Locale, LocaleEntry>();
    for (Locale locale : bundledLocales) {
      entries.put(locale, new LocaleEntry(locale));
    }
    List<LocaleEntry> custom = new ArrayList<LocaleEntry>();
    for (Locale locale : folders.keySet()) {
      LocaleEntry entry = entries.get(locale);
      if (entry == null) {
        entry = new LocaleEntry(locale);
        entries.put(locale, entry);
      }
      custom.add(entry);
    }
    customLocaleFolders = folders;
    customLocales = Collections.unmodifiableList(custom);
    supportedLocales = Collections.unmodifiableList(new ArrayList<LocaleEntry>(entries.values()));
  }

  private Map<Locale, File> findCustomLocaleFolders() {
    Map<Locale, File> folders = new LinkedHashMap<Locale, File>();
    String location = customTranslationsLocationSet ? customTranslationsLocation : System.getProperty(CUSTOM_TRANSLATIONS_PROPERTY);
    if (location == null || location.isEmpty()) {
      return folders;
    }
    File root = new File(location);
    File[] children = root.listFiles();
    if (children == null) {
      log.warn("Custom translations folder " + root.getAbsolutePath() + " cannot be read");
      return folders;
    }
    Arrays.sort(children);
    for (File child : children) {
      if (child.isDirectory() && CUSTOM_LOCALE_FOLDER.matcher(child.getName()).matches()) {
        folders.put(parseLocaleId(child.getName()), child);
        log.info("Custom locale " + child.getName() + " found in " + root.getAbsolutePath());
      }
    }
    return folders;
  }

  private Map<String, String> loadMessages(Locale locale) {
    Map<String, String> messages = new HashMap<String, String>();
    List<String> suffixes = new ArrayList<String>();
    suffixes.add("");
    if (!locale.getLanguage().isEmpty()) {
      suffixes.add("_" + locale.getLanguage());
      if (!locale.getCountry().isEmpty()) {
        suffixes.add("_" + locale.getLanguage() + "_" + locale.getCountry());
        if (!locale.getVariant().isEmpty()) {
          suffixes.add("_" + locale.getLanguage() + "_" + locale.getCountry() + "_" + locale.getVariant());
        }
      }
    }
    // From the most general bundle to the most specific one, each overriding the one before.
    for (String suffix : suffixes) {
      messages.putAll(loadBundles(suffix));
    }
    File customFolder = customLocaleFolders == null ? null : customLocaleFolders.get(locale);
    if (customFolder != null) {
      File[] files = customFolder.listFiles();
      if (files != null) {
        Arrays.sort(files);
        for (File file : files) {
          if (file.isFile() && file.getName().endsWith(".properties")) {
            try (InputStream in = new FileInputStream(file)) {
              putAll(messages, read(in));
            } catch (IOException e) {
              throw new IllegalStateException("Cannot read custom translations " + file.getAbsolutePath(), e);
            }
          }
        }
      }
    }
    return messages;
  }

  /**
   * The messages of all bundles with this locale suffix; earlier base names and earlier class path
   * entries win.
   */
  private Map<String, String> loadBundles(String suffix) {
    Map<String, String> messages = new HashMap<String, String>();
    ClassLoader classLoader = classLoader();
    for (String baseName : baseNames) {
      String resourceName = baseName + suffix + ".properties";
      try {
        Enumeration<URL> urls = classLoader.getResources(resourceName);
        while (urls.hasMoreElements()) {
          URL url = urls.nextElement();
          try (InputStream in = url.openStream()) {
            for (Map.Entry<Object, Object> entry : read(in).entrySet()) {
              String key = (String) entry.getKey();
              if (!messages.containsKey(key)) {
                messages.put(key, (String) entry.getValue());
              }
            }
          }
        }
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read messages " + resourceName, e);
      }
    }
    return messages;
  }

  private static Properties read(InputStream in) throws IOException {
    Properties properties = new Properties();
    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
    properties.load(reader);
    return properties;
  }

  private static void putAll(Map<String, String> into, Properties properties) {
    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
      into.put((String) entry.getKey(), (String) entry.getValue());
    }
  }

  private static ClassLoader classLoader() {
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    return contextClassLoader != null ? contextClassLoader : MessagesContainer.class.getClassLoader();
  }

  private static Locale parseLocaleId(String id) {
    return StringUtils.parseLocaleString(id.replace('-', '_'));
  }
}
