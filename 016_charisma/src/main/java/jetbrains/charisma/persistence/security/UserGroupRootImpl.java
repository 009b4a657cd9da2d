/*
 * Holds the persistence behaviour of the group root entity. Constructing a root also creates the
 * all-users group and aggregates it under that root through "roots". Static helpers list groups
 * for the current user, keeping only those for which UserGroupImpl.isAccessible allows READ, and
 * they reach the root and the all-users group through Spring beans.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import org.jetbrains.annotations.NotNull;

public class UserGroupRootImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserGroupRoot";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor
      (
          final @NotNull String _entityType_
      ) {
    Entity ____e = super._constructor(_entityType_

    );
    Entity ug = null;
    // Built with allUsersGroup and doNotCallGetRoot both true, so the group is not linked to the
    // "userGroupRoot" bean; the next line attaches it to the root being constructed instead.
    ug = UserGroupImpl.constructor(UserGroupImpl.getAllUsersGroupNameInLocale(),
        true,
        true
    );
    AggregationAssociationSemantics.setManyToOne(____e, "roots", "root", ug);
    return ____e;

  }


  public static Entity constructor
      (
      ) {
    return ((UserGroupRootImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor
        (
            __ENTITY_TYPE__
        );

  }

  public static Entity getRoot
      () {
    return (Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("userGroupRoot");
  }

  public static Iterable<Entity> getRootGroups
      () {
    // The current user is fetched once and captured by the filter, which applies it to every group
    // tested.
    final Entity user = ((jetbrains.charisma.persistence.user.CurrentUserProvider) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("currentUser")).get();

    // Top-level groups only, meaning those with no "parent" link, kept when the user may read
    // them.
    return Sequence.fromIterable(QueryOperations.query(null, "UserGroup", new LinkEqual("parent", null))).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity g) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(g, "UserGroup")).isAccessible(Operation.READ, user, g);
      }
    });
  }

  public static Iterable<Entity> getAllGroups
      ()

  {
    final Entity user = ((jetbrains.charisma.persistence.user.CurrentUserProvider) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("currentUser")).get();

    // Every group except the one flagged allUsersGroup, whatever its level in the tree, filtered
    // by READ access.
    return Sequence.fromIterable(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", Boolean.TRUE)))
    ).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity g) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(g, "UserGroup")).isAccessible(Operation.READ, user, g);
      }
    });
  }

  public static Entity getAllUsersGroup
      () {
    // The first element of a one-element sequence, which is the entity held in UserGroupImpl's
    // "allUsersGroup" bean.
    return QueryOperations.getFirst(getAllUsersGroupSequence());
  }

  @NotNull
  public static Iterable<Entity> getAllUsersGroupSequence
      () {
    return QueryOperations.singleton(UserGroupImpl.getAllUsersGroup());
  }

}
