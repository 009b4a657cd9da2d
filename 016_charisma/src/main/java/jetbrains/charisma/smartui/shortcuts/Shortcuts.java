package jetbrains.charisma.smartui.shortcuts;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.htmlComponent.runtime.KeyType;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

/**
 * A keyboard shortcut scheme as it is exported to and imported from a JSON file: its title and,
 * for each shortcut of the application (by its name in the "keyContainer" bean), the keys that
 * trigger it.
 */
public class Shortcuts {
  private String title;
  private List<Shortcut> shortcuts = new ArrayList<Shortcut>();

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public List<Shortcut> getShortcuts() {
    return shortcuts;
  }

  public void setShortcuts(List<Shortcut> shortcuts) {
    this.shortcuts = shortcuts;
  }

  /**
   * One shortcut: its name and its keys, the first binding that applies to the user's operating
   * system and browser wins.
   */
  public static class Shortcut {
    private String name;
    private List<Binding> bindings = new ArrayList<Binding>();

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public List<Binding> getBindings() {
      return bindings;
    }

    public void setBindings(List<Binding> bindings) {
      this.bindings = bindings;
    }
  }

  /**
   * A key with its modifiers (TRUE: must be down, FALSE: must be up, IGNORE: either), for the
   * given operating systems and browsers (a list holding null stands for all).
   */
  public static class Binding {
    private List<UserOS> oses;
    private List<UserBrowser> browsers;
    private KeyType alt = KeyType.IGNORE;
    private KeyType ctrl = KeyType.IGNORE;
    private KeyType meta = KeyType.IGNORE;
    private KeyType shift = KeyType.IGNORE;
    private int code;
    private String key;
    private String macName;

    public List<UserOS> getOses() {
      return oses;
    }

    public void setOses(List<UserOS> oses) {
      this.oses = oses;
    }

    public List<UserBrowser> getBrowsers() {
      return browsers;
    }

    public void setBrowsers(List<UserBrowser> browsers) {
      this.browsers = browsers;
    }

    public KeyType getAlt() {
      return alt;
    }

    public void setAlt(KeyType alt) {
      this.alt = alt;
    }

    public KeyType getCtrl() {
      return ctrl;
    }

    public void setCtrl(KeyType ctrl) {
      this.ctrl = ctrl;
    }

    public KeyType getMeta() {
      return meta;
    }

    public void setMeta(KeyType meta) {
      this.meta = meta;
    }

    public KeyType getShift() {
      return shift;
    }

    public void setShift(KeyType shift) {
      this.shift = shift;
    }

    /**
     * The key code, e.g. 75 for K.
     */
    public int getCode() {
      return code;
    }

    public void setCode(int code) {
      this.code = code;
    }

    /**
     * The name of the key, e.g. "K".
     */
    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public String getMacName() {
      return macName;
    }

    public void setMacName(String macName) {
      this.macName = macName;
    }
  }
}
