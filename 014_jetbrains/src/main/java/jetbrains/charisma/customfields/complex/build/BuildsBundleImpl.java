/*
 * Implements the persistent class for "BuildsBundle" entities, a named group of Build elements. As
 * with Build, run() registers the instance and the static constructors delegate to it. Element
 * handling goes through the inherited getElements and getHighestOrdinal: new elements get the next
 * ordinal, sorting is by ordinal, and copying a bundle copies each build into the new bundle. The
 * class also supplies the REST URL, the dialog, editor and bundle parameter names used by the UI,
 * and a localized display name for the "name" property.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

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

public class BuildsBundleImpl extends FieldBundleImpl<Entity> {

  /**
   * Used both as a REST path segment in getRestUrl and as the value of getBundleParameterName.
   */
  public static final String BUNDLE_PARAMETER_NAME = "buildBundle";
  private static String __ENTITY_TYPE__ = "BuildsBundle";
  /**
   * Maps property names to callables that return their display names; the static block at the end
   * of the class fills it.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  public Iterable<Entity> getSorted(Entity entity) {
    // Resolves the registered instance for this entity before getting and sorting the elements, so
    // overrides of either step take effect.
    return ((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(entity, "BuildsBundle")).sortValues(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(entity, "BuildsBundle")).getElements(entity), entity);
  }

  public Iterable<Entity> sortValues(Iterable<Entity> values, Entity entity) {
    // Sorts by "ordinal" with the ascending flag set; the entity argument is not used.
    return QueryOperations.query(values, "Build", new SortByProperty(null, "ordinal", true));
  }

  public UrlUtil.Url getRestUrl(Entity entity) {
    // Produces the path admin/customfield/buildBundle/<bundle name> with no query parameters.
    return UrlUtil.getRestPathUri("admin", "customfield", BuildsBundleImpl.BUNDLE_PARAMETER_NAME).addPathElements(((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null))).addQueryParameters(new QueryParameter[0]);
  }

  public String getElementDialog(Entity entity) {
    return "EditBuildDialog";
  }

  public void showElementDialog(TemplateComponent template, Entity field, String valueName, _FunctionTypes._void_P1_E0<? super Entity> setterCallback, Entity entity) {
    ((EditBuildDialog_HtmlTemplateComponent) template).showDlg(field, entity, valueName, setterCallback);
  }

  /**
   * Creates a bundle with the new name, copies every element of the source into it through
   * BuildImpl.createCopy, and links each copy through the "children"/"bundle" association.
   */
  public Entity createCopy(String name, Entity entity) {
    Entity bundleCopy = constructor(name);
    for (Entity child : Sequence.fromIterable(getElements(entity))) {
      Entity build = ((BuildImpl) DnqUtils.getPersistentClassInstance(child, "Build")).createCopy(bundleCopy, child);
      UndirectedAssociationSemantics.createOneToMany(bundleCopy, "children", "bundle", build);
    }
    return bundleCopy;
  }

  public Iterable<Entity> getElements(Entity entity) {
    return super.getElements(entity);
  }

  public Entity createElement(String name, Entity entity) {
    // The new build gets an ordinal one above the current highest; with ordinals 1 to 4 present it
    // gets 5, which sorts it last.
    return BuildImpl.constructor(getHighestOrdinal(entity) + 1, name, entity);
  }

  public Entity findOrCreateElement(String name, Entity entity) {
    // Looks up a build only by name and bundle, so an existing build with that name in this bundle
    // matches at any ordinal; the computed ordinal is only used when a new build is created.
    return BuildImpl.findOrCreate(getHighestOrdinal(entity) + 1, name, entity, new String[]{"name", "bundle"});
  }

  public String getEditor(Entity entity) {
    return "BuildsBundleContent";
  }

  public String getBundleParameterName(Entity entity) {
    return BuildsBundleImpl.BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor() {
    return ((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String name) {
    return ((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final String name, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String bundleName = name;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        // The name filter is added only when "name" is among the queried parameters; otherwise
        // every bundle the parent returns stays a candidate.
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, BuildsBundleImpl.__ENTITY_TYPE__, new PropertyEqual("name", bundleName));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        // The name is set on every new bundle, whether or not it was a filter.
        PrimitiveAssociationSemantics.set(entity, "name", bundleName, String.class);
      }
    };
  }

  public static Entity findOrCreate(final String name, final String[] queriedParams) {
    // Runs the creator against the "transientEntityStore" bean, with the array turned into a set.
    return BuildsBundleImpl.getEntityCreator(__ENTITY_TYPE__, name, BasePersistentClassImpl.buildSet(queriedParams)).
        create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }

  static {
    // The localizer is resolved on each call, so the label follows the locale of the caller rather
    // than the locale at class loading.
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() throws Exception {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property");
      }
    });
  }

}
