/*
 * Persistent class for "RecentCommand" entities kept on a user's profile. commandExecuted reuses
 * the profile entry with the same trimmed command text. Failing that, it reuses the oldest entry
 * once the profile holds MAX_SAVED_COMMANDS, or else creates a new entry attached to the profile.
 * It then overwrites the command, comment, permitted groups, permitted users and execution time.
 * run registers this instance so that constructor() can later look it up.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RecentCommandImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "RecentCommand";

  public void run() {
    // Must run before constructor(), which fetches the instance registered here.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    return entity;
  }

  private static Entity constructor() {
    return (((RecentCommandImpl) (Object) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__));
  }

  /**
   * A null or empty command stores nothing; RecentCommandsCache trims and filters before calling
   * this.
   */
  static void commandExecuted(final Entity user, final String command, String comment, Iterable<Entity> permittedGroups, Iterable<Entity> permittedUsers) {
    // Holds the entity in a wrapper so the anonymous visitors below can reach it after it is
    // reassigned.
    final Wrappers._T<Entity> recentCommand = new Wrappers._T<Entity>(null);
    if (command != null && command.length() > 0) {
      final String trimmedCommand = ((command == null) ? null : command.trim());
      // An exact match on the trimmed text means re-running a command updates its existing entry
      // instead of adding a duplicate.
      recentCommand.value = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "recentCommands"), __ENTITY_TYPE__, new PropertyEqual("command", trimmedCommand)));
      if (EntityOperations.equals(recentCommand.value, null)) {
        // With MAX_SAVED_COMMANDS at 10 and 10 entries stored, a new command overwrites the entry
        // sorted first by recentExecution with the ascending flag set, i.e. the oldest. With 9
        // entries stored, a new entity is created instead.
        if (AssociationSemantics.getToManySize(AssociationSemantics.getToOne(user, "profile"), "recentCommands") >= RecentCommandsCache.MAX_SAVED_COMMANDS) {
          recentCommand.value = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "recentCommands"), __ENTITY_TYPE__, new SortByProperty(null, "recentExecution", true)));
        } else {
          recentCommand.value = constructor();
          // Links the new entry into the profile's recentCommands, with userProfile as the reverse
          // link.
          AggregationAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(user, "profile"), "recentCommands", "userProfile", recentCommand.value);
        }
      }
      PrimitiveAssociationSemantics.set(recentCommand.value, "command", trimmedCommand, String.class);
      PrimitiveAssociationSemantics.setBlob(recentCommand.value, "comment", comment);
      // Clearing first makes a reused entry carry only the new permitted groups rather than a
      // merge with the old ones; the same is done for users below.
      DirectedAssociationSemantics.clearToMany(recentCommand.value, "permittedGroup");
      Sequence.fromIterable(permittedGroups).visitAll(new IVisitor<Entity>() {
        public void visit(Entity __addallit__) {
          DirectedAssociationSemantics.createToMany(recentCommand.value, "permittedGroup", __addallit__);
        }
      });
      DirectedAssociationSemantics.clearToMany(recentCommand.value, "permittedUser");
      Sequence.fromIterable(permittedUsers).visitAll(new IVisitor<Entity>() {
        public void visit(Entity __addallit__) {
          DirectedAssociationSemantics.createToMany(recentCommand.value, "permittedUser", __addallit__);
        }
      });
      // The timestamp is written last; it drives eviction order here and newest-first ordering in
      // RecentCommandsCache.
      PrimitiveAssociationSemantics.set(recentCommand.value, "recentExecution", Long.valueOf(System.currentTimeMillis()));
    }
  }
}
