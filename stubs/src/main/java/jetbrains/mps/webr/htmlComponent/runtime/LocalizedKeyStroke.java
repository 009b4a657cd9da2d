// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.List;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A shortcut whose description is the message of its localization id; its key depends on the
 * operating system and browser (the first applicable mapping).
 */
public class LocalizedKeyStroke implements IKeyStroke {
  private String name;
  private String localizationId;
  private List<IKeyStrokeMapping> mappings;

  /**
   * The name the shortcut is registered under in the key container.
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The keys of the mappings that apply to the current user's operating system and browser, in
   * mapping order.
   */
  public List<IKey> getKeyStrokes() {
    List<IKey> keys = new java.util.ArrayList<IKey>();
    if (mappings != null) {
      UserOS os = UserAgentUtil.getUserOS();
      UserBrowser browser = UserAgentUtil.getUserBrowser();
      for (IKeyStrokeMapping mapping : mappings) {
        if (mapping.isApplicable(os, browser)) {
          keys.add(mapping.getKey());
        }
      }
    }
    return keys;
  }

  public String getLocalizationId() {
    return localizationId;
  }

  public void setLocalizationId(String localizationId) {
    this.localizationId = localizationId;
  }

  public List<IKeyStrokeMapping> getMappings() {
    return mappings;
  }

  public void setMappings(List<IKeyStrokeMapping> mappings) {
    this.mappings = mappings;
  }

  public String getDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(localizationId);
  }

  public String getPresentation() {
    return getPresentation(UserAgentUtil.getUserOS(), UserAgentUtil.getUserBrowser());
  }

  /**
   * The modifiers that must be down, then the key, joined by "+" ("Cmd" for the meta key on a
   * Mac); "" when no mapping applies.
   */
  public String getPresentation(UserOS os, UserBrowser browser) {
    IKey key = null;
    if (mappings != null) {
      for (IKeyStrokeMapping mapping : mappings) {
        if (mapping.isApplicable(os, browser)) {
          key = mapping.getKey();
          break;
        }
      }
    }
    if (key == null) {
      return "";
    }
    boolean mac = os == UserOS.MACINTOSH;
    StringBuilder sb = new StringBuilder();
    if (key.getCtrl() == KeyType.TRUE) {
      sb.append("Ctrl+");
    }
    if (key.getMeta() == KeyType.TRUE) {
      sb.append(mac ? "Cmd+" : "Meta+");
    }
    if (key.getAlt() == KeyType.TRUE) {
      sb.append(mac ? "Option+" : "Alt+");
    }
    if (key.getShift() == KeyType.TRUE) {
      sb.append("Shift+");
    }
    KeyCode code = key.getKeyCode();
    if (code != null) {
      String name = mac && code.getMacName() != null ? code.getMacName() : code.getName();
      sb.append(name != null ? name : String.valueOf(code.getCode()));
    } else if (sb.length() > 0) {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }
}
