package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;

/**
 * Listens to the changes of the issue being edited on a page, on behalf of the user who edits
 * it; subclasses react to the changes they care about.
 */
public class EditIssueListener extends EntityAdapter<Entity> {
  private final Entity user;

  public EditIssueListener(Entity loggedInUser) {
    this.user = loggedInUser;
  }

  /**
   * The user who edits the issue.
   */
  public Entity getUser() {
    return user;
  }
}
