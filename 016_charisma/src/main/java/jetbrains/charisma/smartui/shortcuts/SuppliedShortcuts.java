package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The keyboard shortcut schemes the server holds: the supplied default scheme (the application's
 * own keys, described by "defaults") and the schemes administrators upload. A scheme's id comes
 * from its title, so an uploaded scheme replaces the earlier one of the same title.
 */
public class SuppliedShortcuts {
  /**
   * The supplied default scheme: its "id" and "title".
   */
  public static final Properties defaults = createDefaults();

  private SuppliedShortcuts() {
  }

  private static Properties createDefaults() {
    Properties properties = new Properties();
    properties.setProperty("id", ShortcutsJSONImpl.DEFAULT_ID);
    properties.setProperty("title", "Default");
    return properties;
  }

  /**
   * Stores the supplied default scheme, unless it is stored already.
   */
  public static Entity install() {
    Entity scheme = ShortcutsJSONImpl.findById(defaults.getProperty("id"));
    if (EntityOperations.equals(scheme, null)) {
      scheme = ShortcutsJSONImpl.constructor(defaults.getProperty("id"), defaults.getProperty("title"), null);
    }
    return scheme;
  }

  /**
   * Stores an uploaded scheme (JSON, see Shortcuts) under the given title, or, when the title is
   * null, under the file name without its extension; a stored scheme of the same id is replaced.
   * The title may not give the id of the default scheme.
   */
  public static Entity manuallyInstall(InputStream json, String fileName, String title) throws IOException {
    String schemeTitle = title != null ? title : ShortcutsUtil.baseName(fileName);
    String id = idOf(schemeTitle);
    if (ShortcutsJSONImpl.DEFAULT_ID.equals(id)) {
      throw new IllegalArgumentException("The title [" + schemeTitle + "] is taken by the default shortcuts");
    }
    String text = read(json);
    Entity scheme = ShortcutsJSONImpl.findById(id);
    if (EntityOperations.equals(scheme, null)) {
      scheme = ShortcutsJSONImpl.constructor(id, schemeTitle, text);
    } else {
      ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(scheme, "ShortcutsJSON")).setContent(schemeTitle, text, scheme);
    }
    return scheme;
  }

  /**
   * Removes the stored scheme with the given id, if there is one.
   */
  public static void delete(String id) {
    Entity scheme = ShortcutsJSONImpl.findById(id);
    if (!EntityOperations.equals(scheme, null)) {
      EntityOperations.remove(scheme);
    }
  }

  /**
   * The id of a scheme of the given title: the title in lower case, with each run of characters
   * other than letters and digits made one "-" (e.g. "Modified defaults" gives
   * "modified-defaults", "Default" gives the default scheme's id).
   */
  static String idOf(String title) {
    String id = title.trim().toLowerCase(Locale.ENGLISH).replaceAll("[^\\p{L}\\p{Nd}]+", "-");
    return id.length() == 0 ? "-" : id;
  }

  private static String read(InputStream in) throws IOException {
    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
    StringWriter out = new StringWriter();
    char[] buffer = new char[4096];
    int n;
    while ((n = reader.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toString();
  }
}
