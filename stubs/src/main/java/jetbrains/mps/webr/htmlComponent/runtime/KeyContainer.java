// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "keyContainer" bean: the shortcuts of the application by name.
 */
public class KeyContainer implements IKeyContainer {
  private Map<String, IKeyStroke> keyStrokes = new LinkedHashMap<String, IKeyStroke>();

  public void setKeyStrokes(Map<String, IKeyStroke> keyStrokes) {
    this.keyStrokes = new LinkedHashMap<String, IKeyStroke>(keyStrokes);
    // a shortcut knows the name it is registered under
    for (Map.Entry<String, IKeyStroke> entry : this.keyStrokes.entrySet()) {
      if (entry.getValue() instanceof LocalizedKeyStroke) {
        ((LocalizedKeyStroke) entry.getValue()).setName(entry.getKey());
      }
    }
  }

  public Collection<IKeyStroke> getKeyStrokes() {
    return keyStrokes.values();
  }

  /**
   * The names of the shortcuts, in the order of getKeyStrokes.
   */
  public Collection<String> getKeyStrokeNames() {
    return keyStrokes.keySet();
  }

  public IKeyStroke getKeyStroke(String name) {
    IKeyStroke keyStroke = keyStrokes.get(name);
    if (keyStroke == null) {
      throw new IllegalArgumentException("No shortcut [" + name + "]");
    }
    return keyStroke;
  }
}
