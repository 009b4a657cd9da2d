// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

/**
 * A key with its modifiers; modifiers not set do not matter.
 */
public class Key implements IKey {
  private KeyType alt = KeyType.IGNORE;
  private KeyType ctrl = KeyType.IGNORE;
  private KeyType meta = KeyType.IGNORE;
  private KeyType shift = KeyType.IGNORE;
  private KeyCode keyCode;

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

  public KeyCode getKeyCode() {
    return keyCode;
  }

  public void setKeyCode(KeyCode keyCode) {
    this.keyCode = keyCode;
  }
}
