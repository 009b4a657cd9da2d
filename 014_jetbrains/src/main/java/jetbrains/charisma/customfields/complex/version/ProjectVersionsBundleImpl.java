/*
 * Defines the persistent class for "ProjectVersionsBundle" entities. A bundle is a named set of
 * "ProjectVersion" entities, ordered by an integer ordinal. The static constructor methods and
 * getSorted get the class instance that run registers through DnqUtils. A new element takes the
 * ordinal after the highest one, and a copy duplicates each version into a fresh bundle.
 * getEntityCreator and findOrCreate can match bundles by name in the transient entity store. The
 * other methods give the UI and REST layers fixed names for the dialog, the editor, the bundle
 * parameter and the URL.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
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

public class ProjectVersionsBundleImpl extends FieldBundleImpl<Entity> {
  private static String __ENTITY_TYPE__ = "ProjectVersionsBundle";
  public static final String BUNDLE_PARAMETER_NAME = "versionBundle";

  /**
   * The "name" property maps to a Callable instead of a string, so the localizer bean is fetched
   * and the message is resolved each time a display name is requested, not when the class loads.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());
  static {
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() {
        final Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
        return localizer.localizedMsg("Bundle.name_property", new Object[0]);
      }
    });
  }


  public void run() {
    // Registers this object as the persistent class instance for the entity type; constructor(),
    // constructor(name) and getSorted get it back from DnqUtils.
    DnqUtils.<ProjectVersionsBundleImpl>setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);

    return entity;
  }

  /**
   * Creates the base entity, then stores the given name in its "name" property; the one-argument
   * overload does not set a name.
   */
  protected Entity _constructor(String name, String entityType) {
    Entity entity = super._constructor(entityType);

    PrimitiveAssociationSemantics.<String>set(entity, "name", name, String.class);

    return entity;
  }

  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  public Iterable<Entity> getSorted(Entity entity) {
    // Resolves the registered class instance for the entity and runs both getElements and
    // sortValues on that instance, not on this one.
    return (((ProjectVersionsBundleImpl) DnqUtils.<ProjectVersionsBundleImpl>getPersistentClassInstance(entity, "ProjectVersionsBundle"))).sortValues((((ProjectVersionsBundleImpl) DnqUtils.<ProjectVersionsBundleImpl>getPersistentClassInstance(entity, "ProjectVersionsBundle"))).getElements(entity), entity);
  }

  public Iterable<Entity> sortValues(Iterable<Entity> values, Entity entity) {
    // The bundle argument is not used; the values are ordered as "ProjectVersion" by ordinal
    // ascending, so ordinals 3, 1, 2 come back as 1, 2, 3.
    return QueryOperations.<Entity>query(values, "ProjectVersion", new SortByProperty(null, "ordinal", true));
  }

  public UrlUtil.Url getRestUrl(final Entity currentBundle) {
    // Builds the REST path admin/customfield/versionBundle followed by the bundle's name, so a
    // bundle named "Main" gives .../versionBundle/Main with no query parameters.
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", BUNDLE_PARAMETER_NAME}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(currentBundle, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  public String getElementDialog(final Entity currentBundle) {
    return "EditProjectVersionDialog";
  }

  /**
   * The template passed in must be an EditProjectVersionDialog_HtmlTemplateComponent, or the cast
   * throws ClassCastException.
   */
  public void showElementDialog(TemplateComponent template, final Entity field, final String newElementName, final _FunctionTypes._void_P1_E0<? super Entity> callback, final Entity currentBundle) {
    ((EditProjectVersionDialog_HtmlTemplateComponent) template).showDlg(field, currentBundle, newElementName, callback);
  }

  public Entity createCopy(String name, final Entity bundle) {
    // The copy is a new bundle with the given name; each version of the source bundle then copies
    // itself into it, in the order getElements returns them.
    Entity result = ProjectVersionsBundleImpl.constructor(name);

    for (Entity version : Sequence.fromIterable(this.getElements(bundle))) {
      ((ProjectVersionImpl) DnqUtils.<ProjectVersionImpl>getPersistentClassInstance(version, "ProjectVersion")).createCopy(result, version);
    }

    return result;
  }

  public Iterable<Entity> getElements(Entity currentBundle) {
    return super.getElements(currentBundle);
  }

  public Entity createElement(String name, final Entity bundle) {
    // The new version gets the ordinal one above getHighestOrdinal for the bundle, so if that
    // returns 4 the new version gets 5 and sorts last.
    return ProjectVersionImpl.constructor(this.getHighestOrdinal(bundle) + 1, name, bundle);
  }

  public String getEditor(final Entity currentBundle) {
    return "VersionsBundleContent";
  }

  public String getBundleParameterName(final Entity currentBundle) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor() {
    return (((ProjectVersionsBundleImpl) DnqUtils.<ProjectVersionsBundleImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String name) {
    return (((ProjectVersionsBundleImpl) DnqUtils.<ProjectVersionsBundleImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Wraps the generic creator for the entity type. Lookup is narrowed to bundles whose name equals
   * versionBundleName, but only when "name" is among the queried parameters. Any entity created
   * through the wrapper gets that name after the parent creator has handled it.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(final String name, final String versionBundleName, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(name, queriedParams);
    final String bundleName = versionBundleName;
    return new DnqUtils.QueryingEntityCreator(name) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.<Entity>query(result, "ProjectVersionsBundle", new PropertyEqual("name", bundleName));
        }
        return result;
      }

      @Override
      public void created(@NotNull final Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.<String>set(entity, "name", bundleName, String.class);
      }
    };
  }

  public static Entity findOrCreate(String versionBundleName, String queriedParams[]) {
    // Turns the parameter names into a set and runs the creator against the transient entity store
    // bean.
    return getEntityCreator(__ENTITY_TYPE__, versionBundleName, BasePersistentClassImpl.buildSet(queriedParams)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }
}
