/*
 * Supplies the persistent-class behaviour for enumeration bundles, whose elements are enum values
 * ordered by an "ordinal" property. run registers this instance under the "EnumFieldsBundle" type
 * name, and the static constructor and findOrCreate helpers fetch the instance through DnqUtils by
 * that same name. New elements get the highest existing ordinal plus one. Sorting, copying and
 * lookup by localized name all read the bundle's elements through getElements. The class also
 * names the editor and element-dialog templates and builds a REST URL from the bundle name.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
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

public class EnumFieldsBundleImpl extends FieldBundleImpl<Entity> {

  /**
   * Type name used both to register this instance in run and to look it up in the static
   * factories; nothing in this class reassigns it.
   */
  private static String __ENTITY_TYPE__ = "EnumFieldsBundle";

  /**
   * Returned by getBundleParameterName for every bundle.
   */
  public static final String BUNDLE_PARAMETER_NAME = "enum";

  @Override
  public void run() {
    // Registration makes this object the instance that the static constructor and findOrCreate
    // helpers retrieve by type name.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected jetbrains.exodus.entitystore.Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);
    return entity;
  }

  @Override
  protected Entity _constructor(String name, String entityType) {
    // The entity is created with the one-argument super constructor first, and only then is its
    // name set, so every bundle built this way carries a name from the start.
    Entity entity = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  /**
   * Shared by all instances; each entry holds a callable rather than a string, so the localized
   * text is looked up only when a display name is requested, not when the class loads.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());

  static {
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {

      public String call() {
        // The localizer bean is fetched on every call instead of being cached here.
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property");
      }
    });
  }

  @Override
  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  @Override
  public Iterable<Entity> getSorted(Entity field) {
    // Looks up the registered class instance for the bundle, reads its elements and passes them to
    // sortValues, so the result is the bundle's values in ascending ordinal order.
    return ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(field, "EnumFieldsBundle")).sortValues(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(field, "EnumFieldsBundle")).getElements(field), field);
  }

  @Override
  public Iterable<Entity> sortValues(Iterable<Entity> values, Entity field) {
    // The field argument is ignored; the values are sorted ascending by "ordinal", so ordinals 3,
    // 1, 2 come back as 1, 2, 3.
    return QueryOperations.query(values, "EnumField", new SortByProperty(null, "ordinal", true));
  }

  public UrlUtil.Url getRestUrl(Entity thisEntity) {
    // Produces the path admin/customfield/bundle/<bundle name> with an empty query parameter list.
    return UrlUtil.getRestPathUri("admin", "customfield", "bundle").addPathElements((String) PrimitiveAssociationSemantics.get(thisEntity, "name", String.class, null)).addQueryParameters(new QueryParameter[]{});
  }

  public String getEditor(Entity bundle) {
    return "EnumContent";
  }

  public String getElementDialog(Entity bundle) {
    return "EditEnumValueDialog";
  }

  /**
   * The dialog must be an EditEnumValueDialog_HtmlTemplateComponent, or the cast throws
   * ClassCastException.
   */
  public void showElementDialog(TemplateComponent dialog, Entity bundleElement, String bundleName, _FunctionTypes._void_P1_E0<? super Entity> callback, Entity bundle) {
    ((EditEnumValueDialog_HtmlTemplateComponent) dialog).showDlg(bundleElement, bundle, bundleName, callback);
  }

  /**
   * Creates a new bundle under the given name, then has EnumFieldImpl copy each element of the
   * source bundle into it, one element at a time in getElements order.
   */
  public Entity createCopy(String name, Entity entity) {
    Entity bundle = constructor(name);
    for (Entity enumField : Sequence.fromIterable(this.getElements(entity))) {
      ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(enumField, "EnumField")).createCopy(bundle, enumField);
    }
    return bundle;
  }

  public Iterable<Entity> getElements(Entity enumFieldsBundle) {
    return ((Iterable<Entity>) super.getElements(enumFieldsBundle));
  }

  @Override
  public Entity createElement(String name, Entity bundle) {
    // The new value always goes after the existing ones: if the highest ordinal in the bundle is
    // 4, the new element gets ordinal 5.
    return EnumFieldImpl.constructor(getHighestOrdinal(bundle) + 1, name, bundle);
  }

  /**
   * Returns the first element whose localized name equals the given name exactly and
   * case-sensitively, with two nulls counting as equal. Only when no element matches does the
   * superclass path run.
   */
  public Entity findOrCreateElement(final String name, Entity bundle) {
    Entity result = QueryOperations.getFirst(Sequence.fromIterable(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getElements(bundle)).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        // Elements are cast to LocalizableField because "localizedName" is read through that type.
        return objectsEqual((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "LocalizableField"), "localizedName", String.class, null), name);
      }
    }));
    return !(EntityOperations.equals(result, null)) ? result : super.findOrCreateElement(name, bundle);
  }

  public String getBundleParameterName(Entity thiz) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor() {
    return ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).<Entity>_constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String name) {
    return ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).<Entity>_constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Wraps the parent creator for the entity type. query narrows the parent's results by name only
   * when "name" is among the queried parameters, but created always writes the name onto a new
   * entity. For example, findOrCreate("Priority", new String[]{}) does not filter by name, yet a
   * bundle it creates is still named "Priority".
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final String name, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String nameValue = name;
    return new DnqUtils.QueryingEntityCreator(entityType) {

      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "EnumFieldsBundle", new PropertyEqual("name", nameValue));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity instance) {
        // The parent's created logic runs before the name is written.
        parent.created(instance);
        PrimitiveAssociationSemantics.set(instance, "name", nameValue, String.class);
      }
    };
  }

  public static Entity findOrCreate(String name, String[] queriedParametersNames) {
    // Turns the parameter names into a set and runs the creator against the transient entity store
    // bean.
    return getEntityCreator(__ENTITY_TYPE__, name, BasePersistentClassImpl.buildSet(queriedParametersNames)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

  private static boolean objectsEqual(Object o1, Object o2) {
    // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
