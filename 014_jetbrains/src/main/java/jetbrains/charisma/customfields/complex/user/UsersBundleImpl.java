/*
 * Implements the persistent behaviour of a user bundle entity. The bundle stores chosen "groups"
 * and "individuals", plus two derived values: the "aggregatedUsers" link and the
 * "containsAllUsersGroup" flag. denormalizeUsers recomputes them, both from the before-flush
 * trigger and lazily from getUsers when either source link has pending changes. The read methods
 * use the flag to choose between every user and the aggregated link. Most instance methods call
 * back through the instance registered by run(), fetched with DnqUtils.getPersistentClassInstance.
 * Denormalization refuses to drop users still referenced as default values, throwing
 * ConstraintsValidationException instead.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class UsersBundleImpl extends BundleImpl<Entity> {
  /**
   * Entity type name used to register this instance in run() and to create entities in the static
   * constructors.
   */
  private static String __ENTITY_TYPE__ = "UsersBundle";
  /**
   * Used as a REST path element in getRestUrl and returned by getBundleParameterName.
   */
  public static final String BUNDLE_PARAMETER_NAME = "userBundle";

  /**
   * Registers this object as the persistent class for "UsersBundle"; the static constructors and
   * every getPersistentClassInstance lookup in this class rely on that registration.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(name, _entityType_);

    return entity;
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    return entity;
  }

  /**
   * The superclass trigger runs first; aggregation is then recomputed only when groups or
   * individuals changed, so a flush may fail with the constraint exception from denormalizeUsers.
   */
  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).isDenormalizationNeeded(entity)) {
      denormalizeUsers(entity);
    }
  }

  /**
   * Maps a property name to a callable rather than a string, so the localized label is looked up
   * each time it is shown.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap((new HashMap<String, Callable<String>>()));

  static {
    // "name" is the only property given a display name here.
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property", new Object[0]);
      }
    });
  }

  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  @Override
  public Entity createCopy(String name, final Entity entity) {
    final Entity UsersBundle_copy = constructor(name);
    // The two disjunction checks test both directions, so the copy is rewritten only when the sets
    // differ. For example, source groups {A, B} against an empty copy makes the first check
    // non-empty, so the copy is cleared and then receives A and B.
    if (!QueryOperations.isEmpty(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "groups")).disjunction(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(UsersBundle_copy, "groups")))) || !QueryOperations.isEmpty(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(UsersBundle_copy, "groups")).disjunction(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "groups"))))) {
      DirectedAssociationSemantics.clearToMany(UsersBundle_copy, "groups");
      Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "groups")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity group) {
          DirectedAssociationSemantics.createToMany(UsersBundle_copy, "groups", group);
        }
      });
    }
    if (!QueryOperations.isEmpty(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "individuals")).disjunction(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(UsersBundle_copy, "individuals")))) || !QueryOperations.isEmpty(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(UsersBundle_copy, "individuals")).disjunction(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "individuals"))))) {
      DirectedAssociationSemantics.clearToMany(UsersBundle_copy, "individuals");
      Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "individuals")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity user) {
          DirectedAssociationSemantics.createToMany(UsersBundle_copy, "individuals", user);
        }
      });
    }
    return UsersBundle_copy;
  }
  /**
   * Denormalizes first when groups or individuals have unflushed changes, so callers see the
   * current membership before any flush.
   */
  public Iterable<Entity> getUsers(Entity entity) {
    if (((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).isDenormalizationNeeded(entity)) {
      ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).denormalizeUsers(entity);
    }
    // When the flag is set the bundle means every user, so the aggregated link, which
    // denormalization empties in that case, is not consulted.
    return ((Boolean) PrimitiveAssociationSemantics.<Boolean>get(entity, "containsAllUsersGroup", Boolean.class, null)) ? UserImpl.all() : AssociationSemantics.<Entity>getToMany(entity, "aggregatedUsers");
  }

  public Iterable<Entity> sortValues(final Iterable<Entity> values, Entity entity) {
    // The current user is placed first and the rest are sorted by full name. This happens when the
    // values include that user.
    if (QueryOperations.contains(values, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      final Iterable<Entity> currentUser = QueryOperations.singleton(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      // exclude removes the current user from the sorted part, so that user appears exactly once,
      // at the head.
      return QueryOperations.concat(currentUser, QueryOperations.query(QueryOperations.exclude(values, currentUser), "User", new SortByProperty(null, "fullName", true)));
    }
    return QueryOperations.query(values, "User", new SortByProperty(null, "fullName", true));
  }

  /**
   * Banned users are filtered out before sorting unless includeBanned is true; the
   * current-user-first ordering from sortValues still applies.
   */
  public Iterable<Entity> getSortedUsers(boolean includeBanned, final Entity entity) {
    Iterable<Entity> users = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).getUsers(entity);
    if (!includeBanned) {
      users = UserImpl.filterBanned(users, false);
    }
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).sortValues(users, entity);
  }

  public UrlUtil.Url getRestUrl(Entity entity) {
    // Builds the path elements admin, customfield and userBundle, followed by the bundle's name,
    // with no query parameters; a bundle named "Devs" ends with /userBundle/Devs.
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", BUNDLE_PARAMETER_NAME}).addPathElements(new String[]{PrimitiveAssociationSemantics.<String>get(entity, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  /**
   * Looks only at the chosen groups and individuals, not at aggregatedUsers, so a bundle holding a
   * single group with no members is not empty.
   */
  public boolean isEmpty(Entity entity) {
    return QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "groups")) && QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "individuals"));
  }

  public long getElementsCount(Entity entity) {
    // Unlike getUsers, this does not denormalize first, so with unflushed changes the count
    // reflects the last aggregated state.
    return ((Boolean) PrimitiveAssociationSemantics.<Boolean>get(entity, "containsAllUsersGroup", Boolean.class, null)) ? QueryOperations.getSize(UserImpl.all()) : AssociationSemantics.<Entity>getToManySize(entity, "aggregatedUsers");
  }

  /**
   * Recomputes the flag and the aggregated link from groups and individuals, and may throw before
   * changing the link if removed users are still used as defaults.
   */
  public void denormalizeUsers(final Entity entity) {
    // Any selected group marked allUsersGroup makes the bundle cover everyone, so the explicit
    // aggregated link is cleared rather than kept in sync.
    if (!(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "groups"), "UserGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE))))) {
      DirectedAssociationSemantics.clearToMany(entity, "aggregatedUsers");
      PrimitiveAssociationSemantics.set(entity, "containsAllUsersGroup", true, Boolean.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "containsAllUsersGroup", false, Boolean.class);
      // Target membership is the union of individuals and the members of all groups, minus removed
      // entities, collected into a set. For example, individuals {u1} and group G with {u1, u2}
      // give {u1, u2}.
      final Set<Entity> updated = SetSequence.fromSetWithValues(new HashSet<Entity>(), Sequence.<Entity>fromIterable(QueryOperations.union(AssociationSemantics.<Entity>getToMany(entity, "individuals"), QueryOperations.selectManyDistinct(AssociationSemantics.<Entity>getToMany(entity, "groups"), "users"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.isRemoved(it));
        }
      }));
      // Users aggregated now but absent from the target; for example, aggregated {u1, u3} against
      // target {u1, u2} gives {u3}.
      final Iterable<Entity> removedUsers = QueryOperations.exclude(AssociationSemantics.<Entity>getToMany(entity, "aggregatedUsers"), updated);
      if (!(QueryOperations.isEmpty(removedUsers))) {
        // Finds the first project field on this bundle whose default users include one of the
        // users about to be dropped.
        final Entity field = QueryOperations.getFirst(Sequence.<Entity>fromIterable(QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", entity))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity field) {
            return !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.query(AssociationSemantics.<Entity>getToMany(field, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)), removedUsers)));
          }
        }));
        if (!(EntityOperations.equals(field, null))) {
          // If the field entity is already removed, it is not attached to the exception; otherwise
          // it is passed along with a message naming the field prototype and the project short
          // name.
          throw EntityOperations.isRemoved(field) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersBundle.Can_t_remove_users_from_bundle_as_they_are_referenced_as_default_values_for_field_{0}_in_project_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "project"), "shortName", String.class, null)}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersBundle.Can_t_remove_users_from_bundle_as_they_are_referenced_as_default_values_for_field_{0}_in_project_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "project"), "shortName", String.class, null)}), (TransientEntity) field));
        }
        // The same check for field defaults that use this bundle, against their defaultValues; the
        // message names only the prototype.
        final Entity defaults = QueryOperations.getFirst(Sequence.<Entity>fromIterable(QueryOperations.query(null, "UserCustomFieldDefaults", new LinkEqual("bundle", entity))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity defaults) {
            return !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.query(AssociationSemantics.<Entity>getToMany(defaults, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), removedUsers)));
          }
        }));
        if (!(EntityOperations.equals(defaults, null))) {
          throw EntityOperations.isRemoved(defaults) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersBundle.Can_t_remove_users_from_bundle_as_they_are_referenced_as_default_values_for_field_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(defaults, "prototype"), "name", String.class, null)}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersBundle.Can_t_remove_users_from_bundle_as_they_are_referenced_as_default_values_for_field_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(defaults, "prototype"), "name", String.class, null)}), (TransientEntity) defaults));
        }
      }
      // Removals run only after both checks pass, so a thrown exception leaves aggregatedUsers
      // unchanged by this call.
      Sequence.<Entity>fromIterable(removedUsers).visitAll(new IVisitor<Entity>() {
        public void visit(Entity user) {
          DirectedAssociationSemantics.removeToMany(entity, "aggregatedUsers", user);
        }
      });
      // Adds the target users not yet aggregated. Continuing the example, u2 is added and u1
      // stays, so the link ends as {u1, u2}.
      Sequence.<Entity>fromIterable(QueryOperations.exclude(updated, AssociationSemantics.<Entity>getToMany(entity, "aggregatedUsers"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity user) {
          DirectedAssociationSemantics.createToMany(entity, "aggregatedUsers", user);
        }
      });
    }
  }

  @Override
  public Entity findElementByName(final String name, final Entity entity) {
    return QueryOperations.getFirst(QueryOperations.query(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).getUsers(entity), "User", new PropertyEqual("login", name)));
  }

  /**
   * Uses the placeholder "<no user>" when a user has no login value; distinct collapses repeated
   * strings.
   */
  public Iterable<String> getValuePresentations(final Entity entity) {
    return Sequence.<Entity>fromIterable(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).getUsers(entity)).select(new ISelector< Entity, String >() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "login", String.class, "<no user>");
      }
    }).distinct();
  }

  /**
   * Does not denormalize first: when the flag is set the lookup is global by login, otherwise it
   * searches only the stored aggregated link.
   */
  public Entity findUserByLogin(final String login, final Entity entity) {
    if (PrimitiveAssociationSemantics.<Boolean>get(entity, "containsAllUsersGroup", Boolean.class, null)) {
      return UserImpl.findUser(login);
    }
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "aggregatedUsers"), "User", new PropertyEqual("login", login)));
  }

  /**
   * Re-points only this project's fields that use this bundle; fields in other projects keep the
   * original bundle.
   */
  public void replaceWithCopy(final Entity project, final Entity UsersBundle_copy, final Entity entity) {
    Sequence.<Entity>fromIterable(QueryOperations.query(null, "UserProjectCustomField", new And(new LinkEqual("project", project), new LinkEqual("bundle", entity)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity field) {
        DirectedAssociationSemantics.setToOne(field, "bundle", DnqUtils.cast(UsersBundle_copy, "UsersBundle"));
      }
    });
  }

  public String getEditor(Entity entity) {
    return "UserBundleContent";
  }

  @Override
  public Iterable<Entity> getUsagesInProjectFields(final Entity entity) {
    return QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", entity));
  }

  @Override
  public Iterable<Entity> getDefaultsUsages(final Entity entity) {
    return QueryOperations.query(null, "UserCustomFieldDefaults", new LinkEqual("bundle", entity));
  }

  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }


  @Override
  public boolean isLazyLoadElementsForDraft(Entity entity) {
    // roughCount gives an approximate size, so the threshold of 0xef (239 users) is a soft cut-off
    // for loading elements lazily.
    final long rawCount = QueryOperations.roughCount(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(entity, "UsersBundle")).getUsers(entity));
    return rawCount > 0xef;
  }

  /**
   * Detects pending changes on either source link in the current transient session; the entity
   * must be a TransientEntity for the cast to succeed.
   */
  private boolean isDenormalizationNeeded(final Entity entity) {
    return EntityOperations.hasChanges((TransientEntity) entity, "groups") || EntityOperations.hasChanges((TransientEntity) entity, "individuals");
  }

  /**
   * Static factories delegate to the registered instance, so run() must have registered it before
   * either one is called.
   */
  public static Entity constructor(String name) {
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Collects project fields whose bundle either covers all users or aggregates the given user, by
   * building a union bundle by bundle, starting from an empty typed query. It reads the
   * denormalized data, so it reflects the last aggregation.
   */
  public static Iterable<Entity> getProjectCustomFieldsUsingValue(final Entity user) {
    Iterable<Entity> result = QueryOperations.empty("UserProjectCustomField");
    for (Entity bundle : Sequence.<Entity>fromIterable(QueryOperations.query(null, "UsersBundle", new Or(new PropertyEqual("containsAllUsersGroup", Boolean.TRUE), new LinkEqual("aggregatedUsers", user))))) {
      result = QueryOperations.union(result, QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", bundle)));
    }
    return result;
  }

  /**
   * Re-aggregates every bundle that links the given group, so changes to that group's membership
   * reach aggregatedUsers; each call can throw the same constraint exception as denormalizeUsers.
   */
  public static void denormalizeUsersInBundlesForGroup(final Entity group) {
    Sequence.<Entity>fromIterable(QueryOperations.query(null, "UsersBundle", new LinkEqual("groups", group))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity bundle) {
        ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).denormalizeUsers(bundle);
      }
    });
  }

}
