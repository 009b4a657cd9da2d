/*
 * Persistence behaviour for Bundle entities: creation with a name, a pre-flush check on that name,
 * and read and edit rules derived from where the bundle is used. run() registers this object under
 * "Bundle" through DnqUtils. The static constructors and several instance methods look that
 * instance up again, so any overrides the registered instance carries are the code that actually
 * runs. Many content queries here only throw. The usage-based checks therefore get data only where
 * getUsagesInProjectFields is overridden. isEditable reaches it through getUsages, which reduces
 * the project fields to their distinct projects, and isReadAccessible calls it directly.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import webr.framework.url.UrlUtil;

public class BundleImpl<F extends Entity> extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Bundle";
  public static final long MIN_ELEMENTS_TO_ENABLE_LAZY_LOAD = 239;
  /**
   * Maps each property name to a Callable that fetches its localized label from the "localizer"
   * bean, so the lookup happens when the Callable is called rather than when the class loads.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());

  static {
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property", new Object[]{});
      }
    });
  }

  public BundleImpl() {
  }

  /**
   * Stores this object as the handler for the "Bundle" entity type. The static constructor methods
   * and the instance-dispatching methods below find it through
   * DnqUtils.getPersistentClassInstance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The __ENTITY_TYPE__ parameter hides the static field, so the caller chooses which entity type
   * is created. The name is then stored as the String property "name" on the new entity.
   */
  protected Entity _constructor(String name, String __ENTITY_TYPE__) {
    Entity entity = super._constructor(__ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  protected Entity _constructor(String __ENTITY_TYPE__) {
    Entity entity = super._constructor(__ENTITY_TYPE__);
    return entity;
  }

  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return BundleImpl.__PROPERTY_DISPLAY_NAMES__;
  }

  /**
   * Runs the base trigger first, then asserts that "name" has no characters Constraints treats as
   * forbidden in paths. The localized "Bundle.name" text is passed as the field label for any
   * resulting message.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    Constraints.assertNoForbiddenPathChars(entity, "name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name", new Object[]{}));
  }

  /**
   * Dispatches through the registered Bundle instance so that an overriding
   * getUsagesInProjectFields is the one called. It then collapses the project fields to their
   * distinct "project" links; for example, three project fields spread over two projects give two
   * projects.
   */
  public Iterable<Entity> getUsages(final Entity entity) {
    final BundleImpl instance = (BundleImpl) DnqUtils.getPersistentClassInstance(entity, "Bundle");
    return QueryOperations.selectDistinct(instance.getUsagesInProjectFields(entity), "project");
  }

  /**
   * A null entity gives a NullPointerException and any other entity an
   * UnsupportedOperationException. Every method below that throws "Abstract method called."
   * follows the same pattern, so these methods return data only when overridden.
   */
  public Iterable<Entity> getUsagesInProjectFields(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public Iterable<Entity> getDefaultsUsages(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * Gets the current user from the "currentUser" bean and delegates to the two-argument form on
   * the registered instance.
   */
  public boolean isEditable(final Entity entity) {
    final BundleImpl instance = (BundleImpl) DnqUtils.getPersistentClassInstance(entity, "Bundle");
    return instance.isEditable(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity);
  }

  /**
   * With no using projects, the user needs UPDATE_PROJECT globally. Otherwise every using project
   * must be among the projects where the user holds UPDATE_PROJECT; for example, a bundle used in
   * projects A and B, with the user allowed to update only A, yields false.
   */
  public boolean isEditable(final Entity user, final Entity entity) {
    List<Entity> usages = Sequence.fromIterable(getUsages(entity)).toListSequence();
    if (QueryOperations.isEmpty(usages)) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.UPDATE_PROJECT, user);
    } else {
      return ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(user, Permission.UPDATE_PROJECT, true).containsAll(usages);
    }
  }

  /**
   * Returns -1 for every value, whatever its type.
   */
  public int getValueOrdinal(final Object value, final Entity entity) {
    return -1;
  }

  /**
   * Uses the same current-user delegation as isEditable(Entity).
   */
  public boolean isReadAccessible(final Entity entity) {
    final BundleImpl instance = (BundleImpl) DnqUtils.getPersistentClassInstance(entity, "Bundle");
    return instance.isReadAccessible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity);
  }

  /**
   * A bundle used by no project field is readable by holders of UPDATE_PROJECT or ADMIN_READ_APP.
   * Once it is used, read access needs write access to at least one of those project fields, as
   * judged by ProjectCustomFieldImpl.isWriteAccessible. For example, with fields in projects A and
   * B and write access only to B's field, the result is true.
   */
  public boolean isReadAccessible(final Entity user, final Entity entity) {
    final BundleImpl instance = (BundleImpl) DnqUtils.getPersistentClassInstance(entity, "Bundle");
    Iterable<Entity> projectFieldUsages = instance.getUsagesInProjectFields(entity);
    if (QueryOperations.isEmpty(projectFieldUsages)) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.UPDATE_PROJECT, user) || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.ADMIN_READ_APP, user);
    } else {
      return !(QueryOperations.isEmpty(Sequence.fromIterable(projectFieldUsages).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity projField) {
          return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projField, "ProjectCustomField")).isWriteAccessible(projField);
        }
      })));
    }
  }

  public boolean isEmpty(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public long getElementsCount(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public Entity createCopy(final String name, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public void replaceWithCopy(final Entity project, final Entity bundleCopy, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public String getBundleParameterName(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public UrlUtil.Url getRestUrl(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * Returns null for any entity.
   */
  public String getEditor(final Entity entity) {
    return null;
  }

  public String getElementDialog(final Entity entity) {
    return null;
  }

  /**
   * Has an empty body: nothing is shown and setterCallback is never invoked.
   */
  public void showElementDialog(final TemplateComponent template, final F field, final String valueName, final _FunctionTypes._void_P1_E0<? super F> setterCallback, final Entity entity) {
  }

  public Iterable<String> getValuePresentations(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public F findElementByName(final String elementName, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * Returns null for every id.
   */
  public F findElementById(final int elementId, final Entity entity) {
    return null;
  }

  public boolean isLazyLoadElementsForDraft(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * Removes the bundle only when neither defaults nor project fields refer to it. Both checks are
   * this object's own methods, so the outcome depends on how they are overridden.
   */
  public void removeIfUnused(final Entity entity) {
    if (QueryOperations.isEmpty(getDefaultsUsages(entity)) && QueryOperations.isEmpty(getUsagesInProjectFields(entity))) {
      EntityOperations.remove(entity);
    }
  }

  /**
   * Looks up the handler registered for "Bundle" (DnqUtils is given no entity) and creates a
   * Bundle carrying the given name.
   */
  public static Entity constructor(String name) {
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Wraps the id in a PersistentEntity bound to the "persistentEntityStore" bean. It then has the
   * transient session current on this thread turn that entity into a session entity.
   */
  public static Entity fromEntityId(final EntityId entityId) {
    PersistentEntity persistentEntity = new PersistentEntity((PersistentEntityStoreImpl) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")), new PersistentEntityId(entityId));
    return DnqUtils.getCurrentTransientSession().newEntity(persistentEntity);
  }

}
