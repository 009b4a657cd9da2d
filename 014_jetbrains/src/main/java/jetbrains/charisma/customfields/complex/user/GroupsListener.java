/*
 * Keeps user bundles consistent when the "users" link of a "UserGroup" entity changes. The
 * constructor registers an entity adapter with the events multiplexer, and destroy, called by
 * Spring on shutdown, unregisters the same instance. On each update the adapter works out which
 * users left the group. For every "UsersBundle" that links the group, it adds to the bundle's
 * "individuals" those removed users who are still default users or default values of fields using
 * that bundle. It then hands the updated group to UsersBundleImpl for denormalization.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.springframework.beans.factory.DisposableBean;

public class GroupsListener implements DisposableBean {
  /**
   * Held in a field so that destroy removes exactly the instance that the constructor registered.
   */
  private EntityAdapter<Entity> listener;

  public GroupsListener() {
    this.listener = new EntityAdapter<Entity>() {
      // Runs synchronously before constraints are checked: old is the entity state before the
      // update and current is the state after it.
      public void updatedSyncBeforeConstraints(final Entity old, final Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "users")) {
          // Users linked before but not after. For example, old {a, b, c} and current {a, c} give
          // {b}. Entities that are themselves removed are filtered out.
          final Iterable<Entity> removedUsers = Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(old, "users"), AssociationSemantics.getToMany(current, "users"))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return !(EntityOperations.isRemoved(it));
            }
          });
          if (!(QueryOperations.isEmpty(removedUsers))) {
            // A null source queries all "UsersBundle" entities whose "groups" link contains this
            // group.
            Sequence.fromIterable(QueryOperations.query(null, "UsersBundle", new LinkEqual("groups", old))).visitAll(new IVisitor<Entity>() {
              public void visit(final Entity bundle) {
                // For each "UserProjectCustomField" on the bundle, translate flattens the
                // intersection of its "defaultUsers" with the removed users. Each match is then
                // linked into the bundle's "individuals", so it stays in the bundle directly after
                // leaving the group.
                Sequence.fromIterable(QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", bundle))).translate(new ITranslator2<Entity, Entity>() {
                  public Iterable<Entity> translate(final Entity it) {
                    return QueryOperations.intersect(QueryOperations.query(AssociationSemantics.getToMany(it, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)), removedUsers);
                  }
                }).visitAll(new IVisitor<Entity>() {
                  public void visit(Entity __addallit__) {
                    DirectedAssociationSemantics.createToMany(bundle, "individuals", __addallit__);
                  }
                });
                // The same step for "UserCustomFieldDefaults" entities on the bundle, matched
                // against their "defaultValues".
                Sequence.fromIterable(QueryOperations.query(null, "UserCustomFieldDefaults", new LinkEqual("bundle", bundle))).translate(new ITranslator2<Entity, Entity>() {
                  public Iterable<Entity> translate(final Entity it) {
                    return QueryOperations.intersect(QueryOperations.query(AssociationSemantics.getToMany(it, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), removedUsers);
                  }
                }).visitAll(new IVisitor<Entity>() {
                  public void visit(Entity __addallit__) {
                    DirectedAssociationSemantics.createToMany(bundle, "individuals", __addallit__);
                  }
                });

              }
            });
          }
            // Sits outside the isEmpty check, so it runs on any change to "users", including
            // changes that only add members.
            UsersBundleImpl.denormalizeUsersInBundlesForGroup(current);
        }
      }
    };

    // Subscribes to "UserGroup" events as soon as the bean is constructed.
    EventsMultiplexerLegacy.getInstance().addListener("UserGroup", listener);
  }


  public void destroy() throws Exception {
    EventsMultiplexerLegacy.removeListenerSafe("UserGroup", listener);
  }
}
