// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

/**
 * A key of the keyboard: its code, its name and its name on a Mac keyboard.
 */
public class KeyCode {
  private int code;
  private String name;
  private String macName;

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getMacName() {
    return macName;
  }

  public void setMacName(String macName) {
    this.macName = macName;
  }
}
