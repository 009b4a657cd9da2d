/*
 * Declares the queries a store-level engine supplies: iterables of all issues and of users in user
 * bundles, issues similar to a given one, registering sticky objects in a transaction, and the
 * numeric ids of entity types and links.
 */
package jetbrains.youtrack.core.persistent;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

import org.jetbrains.annotations.Nullable;

public interface YouTrackQueryEngine {
  EntityIterableBase getAllUsersInUserBundles();

  EntityIterableBase getAllIssues();

  EntityIterableBase findSimilarIssues(PersistentEntity issue);

  void registerStickyObjects(PersistentStoreTransaction txn);

  int _issueType();

  int _groupType();

  int _issueCommentType();

  int _baseCommentType();

  int _issueAttachmentType();

  int _permittedGroupLinkId();

  int _attachmentsLinkId();

  /**
   * Maps an entity id to one related id, or to several, and either may be null.
   */
  interface SingleValueGetter {
    @Nullable
    EntityId getValue(EntityId entityId);
  }

  interface MultiValueGetter {
    @Nullable
    Iterable<EntityId> getValue(EntityId entityId);
  }
}
