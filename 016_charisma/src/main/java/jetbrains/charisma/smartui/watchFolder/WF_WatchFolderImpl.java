/*
 * Persistent-class implementation registered under the WF_WatchFolder entity type, with static
 * operations on a user's star tag and on named tags. run registers the instance so constructor()
 * can find it later. watchIssue and unwatchIssue link or unlink an issue with the star tag that
 * StarService provides. Tag lookups either delegate to IssueTagImpl or query IssueTag entities
 * directly.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class WF_WatchFolderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WF_WatchFolder";

  public void run() {
    // Registration must happen before constructor() is used, since constructor() fetches this
    // instance by entity type.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);
    return entity;
  }

  private static Entity constructor() {
    return ((WF_WatchFolderImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static void watchIssue(Entity issue, Entity user) {
    // Guests return early, so no star tag is ever created for them.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) return;
    Entity tag = ((StarService) ServiceLocator.getBean("starService")).findOrCreateStar(user);
    // The link is made on both association ends, the tag's issues and the issue's tags.
    UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);
  }

  public static void unwatchIssue(Entity issue, Entity user) {
    // findStar is used rather than findOrCreateStar, so unwatching never creates a tag. If the
    // user has no star tag, nothing happens.
    Entity tag = ((StarService) ServiceLocator.getBean("starService")).findStar(user);
    if (!(EntityOperations.equals(tag, null))) {
      UndirectedAssociationSemantics.removeManyToMany(tag, "issues", "tags", issue);
    }
  }

  public static Entity getTag(String name, boolean createTag, Entity user) {
    return IssueTagImpl.getTag(user, name, createTag);
  }

  public static Entity getSharedTag(String name, Entity user) {
    // Takes the first IssueTag with this name that the user does not own, searching only tags that
    // whereSharedIsVisible admits for that user.
    Entity tag = DnqUtils.cast(QueryOperations.getFirst(WatchFolderImpl.whereSharedIsVisible(user, QueryOperations.query(null, "IssueTag", new And(new UnaryNot(new LinkEqual("owner", user)), new PropertyEqual("name", name))))), "IssueTag");
    return tag;
  }

  public static String getName(Entity watchFolder) {
    // An unnamed folder yields IssueFolderImpl.getNullName() rather than null.
    String name = PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName());
    return name;
  }

}
