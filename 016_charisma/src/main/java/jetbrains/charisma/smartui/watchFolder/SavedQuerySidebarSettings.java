package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Saved searches section of the sidebar: the user's own saved searches and those shared with the
 * user. When collapsible, its expanded state lives in the user's display profile.
 */
public class SavedQuerySidebarSettings extends IssueFolderSidebarSettings<Entity> {
  public SavedQuerySidebarSettings(final Entity user, boolean collapsible) {
    super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuerySidebarSettings.Saved_searches", new Object[0]), user, collapsible);
  }

  @Override
  public Iterable<Entity> getAllSortedFolders() {
    return SavedQueryImpl.getSavedQueries(getUser());
  }

  @Override
  protected boolean getPersistentExpanded() {
    return getUserProfile().isSavedSearchesExpanded();
  }

  @Override
  protected void setPersistentExpanded(boolean value) {
    getUserProfile().setSavedSearchesExpanded(value);
  }
}
