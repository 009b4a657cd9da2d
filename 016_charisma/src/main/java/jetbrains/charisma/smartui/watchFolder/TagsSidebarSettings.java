package jetbrains.charisma.smartui.watchFolder;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Tags section of the sidebar: the star, then the user's own tags and the tags shared with the
 * user. It is always collapsible, and its expanded state lives in the user's display profile.
 */
public class TagsSidebarSettings extends IssueFolderSidebarSettings<Entity> {
  public TagsSidebarSettings(final Entity user) {
    super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TagsSidebarSettings.Tags", new Object[0]), user, true);
  }

  @Override
  public Iterable<Entity> getAllSortedFolders() {
    return IssueTagImpl.getTags(getUser());
  }

  @Override
  protected boolean getPersistentExpanded() {
    return getUserProfile().isTagsExpanded();
  }

  @Override
  protected void setPersistentExpanded(boolean value) {
    getUserProfile().setTagsExpanded(value);
  }
}
