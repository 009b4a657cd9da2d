package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.pojo.api.IdItemImpl;

/**
 * Common base of the settings holders; a settings object is addressed by its id.
 */
public abstract class SettingsImpl extends IdItemImpl implements Settings {
}
