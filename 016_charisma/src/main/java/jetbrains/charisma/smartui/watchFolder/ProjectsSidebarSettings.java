/*
 * Sidebar settings for the Projects section. The folders are the projects the user may read issues
 * in, pinned state comes from project pins, and the expanded flag is stored in the user's display
 * profile instead of the base in-memory field.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.persistent.ProjectPinImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

public class ProjectsSidebarSettings extends IssueFolderSidebarSettings<Entity> {
  public ProjectsSidebarSettings(final Entity user) {
    super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectsSidebarSettings.Projects", new Object[0]), user, true);
  }

  @Override
  public Iterable<Entity> getAllSortedFolders() {
    // Uses getUser, so a null constructor user lists the current user's projects.
    return ((Security) ServiceLocator.getBean("security")).getProjects(getUser(), Permission.READ_ISSUE, false);
  }

  @Override
  protected boolean isPinned(Entity folder, Entity user) {
    return ProjectPinImpl.isPinned(user, folder);
  }

  @Override
  protected boolean getPersistentExpanded() {
    return getUserProfile().isProjectsExpanded();
  }

  @Override
  protected void setPersistentExpanded(boolean value) {
    getUserProfile().setProjectsExpanded(value);
  }
}
