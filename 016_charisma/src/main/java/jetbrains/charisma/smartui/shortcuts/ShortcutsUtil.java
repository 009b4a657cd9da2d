package jetbrains.charisma.smartui.shortcuts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.IKey;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStroke;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStrokeMapping;
import jetbrains.mps.webr.htmlComponent.runtime.Key;
import jetbrains.mps.webr.htmlComponent.runtime.KeyCode;
import jetbrains.mps.webr.htmlComponent.runtime.KeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.KeyStrokeMapping;
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Puts the keyboard shortcut scheme chosen for the server (the "serverShortcuts" property of the
 * application metadata, else the default scheme) into effect on the shortcuts of the
 * "keyContainer" bean, reads uploaded schemes and writes out the scheme in effect.
 */
public class ShortcutsUtil {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The application's own keys of each shortcut, taken before the first scheme is put into
   * effect; the default scheme restores them.
   */
  private static Map<String, List<IKeyStrokeMapping>> suppliedKeys;

  private ShortcutsUtil() {
  }

  /**
   * Puts the chosen scheme into effect: every shortcut gets its supplied keys back, then those the
   * scheme names get the scheme's keys. Stores the default scheme first if it is not stored yet.
   */
  public static synchronized void applyCurrent() {
    SuppliedShortcuts.install();
    KeyContainer container = keyContainer();
    if (suppliedKeys == null) {
      suppliedKeys = new HashMap<String, List<IKeyStrokeMapping>>();
      for (String name : container.getKeyStrokeNames()) {
        IKeyStroke keyStroke = container.getKeyStroke(name);
        if (keyStroke instanceof LocalizedKeyStroke) {
          suppliedKeys.put(name, ((LocalizedKeyStroke) keyStroke).getMappings());
        }
      }
    }
    for (Map.Entry<String, List<IKeyStrokeMapping>> supplied : suppliedKeys.entrySet()) {
      ((LocalizedKeyStroke) container.getKeyStroke(supplied.getKey())).setMappings(supplied.getValue());
    }
    Entity scheme = currentScheme();
    String json = EntityOperations.equals(scheme, null) ? null : ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(scheme, "ShortcutsJSON")).getJson(scheme);
    if (json == null) {
      return;
    }
    Shortcuts shortcuts;
    try {
      shortcuts = MAPPER.readValue(json, Shortcuts.class);
    } catch (IOException e) {
      throw new IllegalStateException("The stored shortcuts [" + PrimitiveAssociationSemantics.get(scheme, "id", String.class, null) + "] can't be read", e);
    }
    for (Shortcuts.Shortcut shortcut : shortcuts.getShortcuts()) {
      if (suppliedKeys.containsKey(shortcut.getName())) {
        ((LocalizedKeyStroke) container.getKeyStroke(shortcut.getName())).setMappings(toMappings(shortcut.getBindings()));
      }
    }
  }

  /**
   * The scheme in the file, or null when the file is not a scheme: not JSON of a scheme, without
   * shortcuts, naming a shortcut the application does not have, or giving one no keys. A scheme
   * without a title gets the file name without its extension.
   */
  public static Shortcuts validate(String fileName, InputStream json) {
    Shortcuts shortcuts;
    try {
      shortcuts = MAPPER.readValue(json, Shortcuts.class);
    } catch (IOException e) {
      return null;
    }
    if (shortcuts == null || shortcuts.getShortcuts() == null || shortcuts.getShortcuts().isEmpty()) {
      return null;
    }
    KeyContainer container = keyContainer();
    for (Shortcuts.Shortcut shortcut : shortcuts.getShortcuts()) {
      if (shortcut == null || shortcut.getName() == null || !container.getKeyStrokeNames().contains(shortcut.getName())) {
        return null;
      }
      if (shortcut.getBindings() == null || shortcut.getBindings().isEmpty()) {
        return null;
      }
    }
    if (shortcuts.getTitle() == null || shortcuts.getTitle().trim().length() == 0) {
      shortcuts.setTitle(baseName(fileName));
    }
    return shortcuts;
  }

  /**
   * The scheme in effect: the title of the chosen scheme and the keys every shortcut has now.
   */
  public static Shortcuts exportCurrent() {
    Shortcuts shortcuts = new Shortcuts();
    Entity scheme = currentScheme();
    shortcuts.setTitle(EntityOperations.equals(scheme, null) ? SuppliedShortcuts.defaults.getProperty("title") : ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(scheme, "ShortcutsJSON")).getTitle(scheme));
    KeyContainer container = keyContainer();
    for (String name : container.getKeyStrokeNames()) {
      IKeyStroke keyStroke = container.getKeyStroke(name);
      if (keyStroke instanceof LocalizedKeyStroke) {
        Shortcuts.Shortcut shortcut = new Shortcuts.Shortcut();
        shortcut.setName(name);
        shortcut.setBindings(toBindings(((LocalizedKeyStroke) keyStroke).getMappings()));
        shortcuts.getShortcuts().add(shortcut);
      }
    }
    return shortcuts;
  }

  /**
   * The file name without its path and extension ("keys/My keys.json" gives "My keys").
   */
  static String baseName(String fileName) {
    if (fileName == null) {
      return null;
    }
    String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  /**
   * The stored scheme the server uses, or null when it is not stored.
   */
  private static Entity currentScheme() {
    String id = PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", String.class, null);
    return ShortcutsJSONImpl.findById(id == null ? ShortcutsJSONImpl.DEFAULT_ID : id);
  }

  private static KeyContainer keyContainer() {
    return (KeyContainer) ServiceLocator.getBean("keyContainer");
  }

  private static List<IKeyStrokeMapping> toMappings(List<Shortcuts.Binding> bindings) {
    List<IKeyStrokeMapping> mappings = new ArrayList<IKeyStrokeMapping>();
    for (Shortcuts.Binding binding : bindings) {
      KeyCode keyCode = new KeyCode();
      keyCode.setCode(binding.getCode());
      keyCode.setName(binding.getKey());
      keyCode.setMacName(binding.getMacName());
      Key key = new Key();
      key.setAlt(binding.getAlt());
      key.setCtrl(binding.getCtrl());
      key.setMeta(binding.getMeta());
      key.setShift(binding.getShift());
      key.setKeyCode(keyCode);
      KeyStrokeMapping mapping = new KeyStrokeMapping();
      mapping.setOses(binding.getOses());
      mapping.setBrowsers(binding.getBrowsers());
      mapping.setKey(key);
      mappings.add(mapping);
    }
    return mappings;
  }

  private static List<Shortcuts.Binding> toBindings(List<IKeyStrokeMapping> mappings) {
    List<Shortcuts.Binding> bindings = new ArrayList<Shortcuts.Binding>();
    if (mappings == null) {
      return bindings;
    }
    for (IKeyStrokeMapping mapping : mappings) {
      IKey key = mapping.getKey();
      if (key == null) {
        continue;
      }
      Shortcuts.Binding binding = new Shortcuts.Binding();
      if (mapping instanceof KeyStrokeMapping) {
        binding.setOses(((KeyStrokeMapping) mapping).getOses());
        binding.setBrowsers(((KeyStrokeMapping) mapping).getBrowsers());
      }
      binding.setAlt(key.getAlt());
      binding.setCtrl(key.getCtrl());
      binding.setMeta(key.getMeta());
      binding.setShift(key.getShift());
      if (key.getKeyCode() != null) {
        binding.setCode(key.getKeyCode().getCode());
        binding.setKey(key.getKeyCode().getName());
        binding.setMacName(key.getKeyCode().getMacName());
      }
      bindings.add(binding);
    }
    return bindings;
  }
}
