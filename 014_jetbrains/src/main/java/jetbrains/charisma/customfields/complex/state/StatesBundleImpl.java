/*
 * Implements the persistent class for "StatesBundle" entities, a named bundle whose elements are
 * State entities. `run()` registers this instance with DnqUtils under the entity type. The static
 * `constructor` methods, `getSorted` and `findOrCreateElement` then fetch that registered
 * instance, so `run()` must come first. States are ordered by their "ordinal" property and split
 * by their "isResolved" flag. A new state takes the next ordinal above the current highest.
 * `findOrCreate` builds a querying creator that narrows by name and stamps the name on entities it
 * creates.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

import webr.framework.url.UrlUtil;

public class StatesBundleImpl extends FieldBundleImpl<Entity> {

  public StatesBundleImpl() {
    super();
  }

  /**
   * Entity type key used both to register this instance and to look it up in the static factories
   * and `findOrCreate`.
   */
  private static String __ENTITY_TYPE__ = "StatesBundle";
  public static final String BUNDLE_PARAMETER_NAME = "stateBundle";

  /**
   * Must run before `constructor()`, `constructor(name)` or `getSorted`, since they obtain the
   * instance through `getPersistentClassInstance` for this type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(StatesBundleImpl.__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);
    return entity;
  }

  /**
   * Builds the base entity first, then stores the bundle name as a String property.
   */
  protected Entity _constructor(String name, String entityType) {
    Entity entity = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return StatesBundleImpl.__PROPERTY_DISPLAY_NAMES__;
  }

  /**
   * Shared by every instance; `getPropertyDisplayNames` hands out this same map rather than a
   * copy.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());

  static {
    // The localizer bean is fetched on each `call()`, so the label is resolved in the current
    // locale when read, not when the class loads.
    MapSequence.fromMap(StatesBundleImpl.__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property", new Object[0]);
      }
    });
  }

  public Iterable<Entity> getSorted(Entity _this) {
    // Both calls go through the registered instance, so an overriding `getElements` or
    // `sortValues` there takes effect here.
    return (DnqUtils.<StatesBundleImpl>getPersistentClassInstance(_this, "StatesBundle")).sortValues((DnqUtils.<StatesBundleImpl>getPersistentClassInstance(_this, "StatesBundle")).getElements(_this), _this);
  }

  /**
   * Sorts ascending by ordinal, e.g. states with ordinals 3, 1, 2 come back as 1, 2, 3; `_this`
   * plays no part in the order.
   */
  public Iterable<Entity> sortValues(final Iterable<Entity> values, Entity _this) {
    return QueryOperations.query(values, "State", new SortByProperty(null, "ordinal", true));
  }

  public Iterable<Entity> getResolved(Entity _this) {
    return QueryOperations.query(getElements(_this), "State", new PropertyEqual("isResolved", Boolean.TRUE));
  }

  /**
   * Complement of `getResolved`: any state whose isResolved is not TRUE, including one where it is
   * false or unset.
   */
  public Iterable<Entity> getUnresolved(Entity _this) {
    return QueryOperations.query(getElements(_this), "State", new UnaryNot(new PropertyEqual("isResolved", Boolean.TRUE)));
  }

  public UrlUtil.Url getRestUrl(Entity _this) {
    // Produces the path admin/customfield/stateBundle/<bundle name> with no query parameters.
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "stateBundle"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(_this, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  public String getElementDialog(Entity _this) {
    return "EditStateDialog";
  }

  public void showElementDialog(TemplateComponent page, Entity field, String name, _FunctionTypes._void_P1_E0<? super Entity> setterCallback, Entity _this) {
    ((EditStateDialog_HtmlTemplateComponent) page).showDlg(field, _this, name, setterCallback);
  }

  public Entity createCopy(String copyName, Entity _this) {
    // The copy is a new bundle named `copyName`; each entity in this bundle's "children" is copied
    // into it through Field's `createCopy`.
    Entity bundleCopy = constructor(copyName);
    for (Entity field : AssociationSemantics.getToMany(_this, "children")) {
      (DnqUtils.<FieldImpl>getPersistentClassInstance(field, "Field")).createCopy(bundleCopy, field);
    }
    return bundleCopy;
  }

  public int getHighestUnresolvedOrdinal(Entity _this) {
    // Sorts unresolved states by descending ordinal and takes the first; for unresolved ordinals
    // 0, 2, 5 this yields the state with 5.
    final Entity stateWithHighestUnresolvedOrdinal = QueryOperations.getFirst(QueryOperations.query(getUnresolved(_this), "State", new SortByProperty(null, "ordinal", false)));
    if (EntityOperations.equals(stateWithHighestUnresolvedOrdinal, null)) {
      // -1 signals that the bundle has no unresolved state.
      return -1;
    }
    return (Integer) PrimitiveAssociationSemantics.get(stateWithHighestUnresolvedOrdinal, "ordinal", Integer.class, null);
  }

  public Iterable<Entity> getElements(Entity _this) {
    return super.getElements(_this);
  }

  public Entity createElement(String fieldValueName, Entity _this) {
    // The new state's ordinal is one above `getHighestOrdinal`, e.g. 4 becomes 5, which keeps it
    // last in `sortValues` order.
    return StateImpl.constructor(_this, fieldValueName, getHighestOrdinal(_this) + 1);
  }

  public String getEditor(Entity _this) {
    return "StatesBundleContent";
  }

  public Entity findOrCreateElement(final String fieldValueName, Entity _this) {
    // try to find an existing element with this localized name
    final Iterable<Entity> fields = (DnqUtils.<StatesBundleImpl>getPersistentClassInstance(_this, "StatesBundle")).getElements(_this);
    final Entity field = QueryOperations.getFirst(Sequence.fromIterable(fields).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        // Each element is read as a LocalizableField; the null-safe compare means a null
        // `fieldValueName` matches an element with no localized name.
        return StatesBundleImpl.equalsNullSafe(PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "LocalizableField"), "localizedName", String.class, null), fieldValueName);
      }
    }));
    if (!(EntityOperations.equals(field, null))) {
      return field;
    }
    // Only reached when no element has that localized name; creation is then left to the
    // superclass.
    return super.findOrCreateElement(fieldValueName, _this);
  }

  public String getBundleParameterName(Entity _this) {
    return StatesBundleImpl.BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor() {
    return (DnqUtils.<StatesBundleImpl>getPersistentClassInstance(null, StatesBundleImpl.__ENTITY_TYPE__))._constructor(StatesBundleImpl.__ENTITY_TYPE__);
  }

  public static Entity constructor(String name) {
    return (DnqUtils.<StatesBundleImpl>getPersistentClassInstance(null, StatesBundleImpl.__ENTITY_TYPE__))._constructor(name, StatesBundleImpl.__ENTITY_TYPE__);
  }

  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final String _this_name_param, Set<String> queriedParams) {
    // The wrapper delegates to the generic creator and layers the name handling on top of it.
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        // Narrows by name only when "name" is among the queried parameters; otherwise the parent's
        // result is returned unchanged.
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "StatesBundle", new PropertyEqual("name", _this_name_param));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        // The name is set on every created entity, whether or not it was part of the query.
        PrimitiveAssociationSemantics.set(entity, "name", _this_name_param, String.class);
      }
    };
  }

  public static Entity findOrCreate(String name, String[] queriedParams) {
    // Turns the parameter array into a set and runs the creator against the store held by the
    // "transientEntityStore" bean.
    return getEntityCreator(StatesBundleImpl.__ENTITY_TYPE__, name, BasePersistentClassImpl.buildSet(queriedParams)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

  private static boolean equalsNullSafe(Object o1, Object o2) {
    // Two nulls count as equal; null against non-null is unequal.
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
