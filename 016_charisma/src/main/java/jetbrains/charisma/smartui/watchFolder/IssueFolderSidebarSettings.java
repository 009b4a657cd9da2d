/*
 * Splits a user's sidebar folders into pinned and unpinned lists and keeps the expanded flag of
 * the sidebar section. getFolders walks getAllSortedFolders, which subclasses supply, and sends
 * each folder to exactly one list through isPinned, so order within each list follows the sorted
 * source. getExpanded reads the persistent flag once through getPersistentExpanded and caches it,
 * and setExpanded writes both the cache and the persistent flag. The base persistent hooks only
 * use an in-memory field, and subclasses override them to store the flag elsewhere.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.DisplayUserProfile;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.jetbrains.annotations.NotNull;

public abstract class IssueFolderSidebarSettings<T extends Entity> {
  private final String name;
  private final Entity explicitUser;
  private final boolean canCollapse;

  private Boolean cachedPersistentExpanded;
  private boolean myPersistentExpanded;

  public IssueFolderSidebarSettings(final String name, Entity user, final boolean collapsible) {
    this.name = name;
    this.explicitUser = user;
    this.canCollapse = collapsible;
  }

  public String getName() {
    return name;
  }

  /**
   * A null user passed to the constructor makes this resolve the current user on every call, so
   * one instance follows whoever is current.
   */
  public Entity getUser() {
    return EntityOperations.equals(explicitUser, null) ? ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get() : explicitUser;
  }

  public boolean isCollapsible() {
    return canCollapse;
  }

  protected DisplayUserProfile getUserProfile() {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(getUser());
  }

  public Folders getFolders() {
    List<T> pinned = null;
    List<T> unpinned = null;
    Entity user = getUser();
    for (T folder : getAllSortedFolders()) {
      if (isPinned(folder, user)) {
        if (pinned == null) {
          pinned = new ArrayList<T>();
        }
        pinned.add(folder);
      } else {
        if (unpinned == null) {
          unpinned = new ArrayList<T>();
        }
        unpinned.add(folder);
      }
    }
    // A list stays null when no folder falls into it: if every folder is pinned, unpinned is
    // passed as null.
    return new Folders((List) pinned, (List) unpinned);
  }

  protected boolean isPinned(T folder, Entity user) {
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isNotUnpinned(user, folder);
  }

  @NotNull
  public abstract Iterable<T> getAllSortedFolders();

  public boolean getExpanded() {
    if (cachedPersistentExpanded == null) {
      // Non-collapsible sections read as expanded without touching persistent state; the first
      // result is cached until setExpanded replaces it.
      cachedPersistentExpanded = !canCollapse || getPersistentExpanded();
    }
    return cachedPersistentExpanded;
  }

  public void setExpanded(boolean expanded) {
    cachedPersistentExpanded = expanded;
    setPersistentExpanded(expanded);
  }

  protected boolean getPersistentExpanded() {
    return myPersistentExpanded;
  }

  protected void setPersistentExpanded(boolean expanded) {
    myPersistentExpanded = expanded;
  }
}
