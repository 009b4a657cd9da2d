/*
 * Provides the persistent-class behaviour for OwnedFieldBundle entities, plugging owned fields
 * into the shared FieldBundleImpl logic. run registers this instance under the entity type. The
 * static constructors fetch it back through DnqUtils, so registration must happen before any of
 * them is called. The instance methods do not hold a bundle. Each takes the bundle entity as its
 * last argument and creates or copies OwnedField elements, orders them, names the editor and
 * dialog templates, or builds the bundle's REST URL.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Collections;
import java.util.Comparator;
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

public class OwnedFieldBundleImpl extends FieldBundleImpl<Entity> {
  /**
   * Serves both as the registration key and as the type of every entity the constructors create.
   */
  private static String __ENTITY_TYPE__ = "OwnedFieldBundle";
  /**
   * Orders entities by name ascending, with null names last. Both null gives 0, a null second name
   * gives -1, and a null first name gives 1. Otherwise the result is the negated reverse
   * comparison, so "a" against "b" gives -("b".compareTo("a")) = -1.
   */
  private static final Comparator<Entity> CMP = new Comparator<Entity>() {
    public int compare(Entity first, Entity second) {
      String firstName = (String) PrimitiveAssociationSemantics.get(first, "name", String.class, null);
      String secondName = (String) PrimitiveAssociationSemantics.get(second, "name", String.class, null);
      if (secondName == null) {
        return (firstName == null ? 0 : -1);
      }
      if (firstName == null) {
        return 1;
      }
      return -secondName.compareTo(firstName);
    }
  };
  public static final String BUNDLE_PARAMETER_NAME = "ownedFieldBundle";
  /**
   * Maps property names to callables so that display names are localized each time they are asked
   * for, not when the class loads. The static block registers only "name".
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.<String, Callable<String>>fromMap(new HashMap<String, Callable<String>>());

  static {
    MapSequence.<String, Callable<String>>fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property", new Object[0]);
      }
    });
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Like the type-only constructor, but also sets the bundle name on the new entity.
   */
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  public String getElementDialog(Entity entity) {
    return "EditOwnedFieldDialog";
  }

  public void showElementDialog(TemplateComponent template, Entity field, String valueName, _FunctionTypes._void_P1_E0<? super Entity> setterCallback, Entity entity) {
    (((EditOwnedFieldDialog_HtmlTemplateComponent) template)).showDlg(field, entity, valueName, setterCallback);
  }

  /**
   * Creates a bundle under newName, then copies each element of the source bundle into it through
   * OwnedFieldImpl, in getElements order.
   */
  public Entity createCopy(String newName, Entity entity) {
    Entity bundleCopy = constructor(newName);
    for (Entity field : Sequence.fromIterable(getElements(entity))) {
      (((OwnedFieldImpl) DnqUtils.<OwnedFieldImpl>getPersistentClassInstance(field, "OwnedField"))).createCopy(bundleCopy, field);
    }
    return bundleCopy;
  }

  public UrlUtil.Url getRestUrl(Entity entity) {
    // For example, a bundle named "Backend" gives admin/customfield/ownedFieldBundle/Backend with
    // no query parameters. The REST resource uses the same path for its Created responses.
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "ownedFieldBundle"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  public Iterable<Entity> getSorted(Entity entity) {
    // Returns this bundle's elements passed through sortValues, that is, ordered by ordinal.
    return (((OwnedFieldBundleImpl) DnqUtils.<OwnedFieldBundleImpl>getPersistentClassInstance(entity, "OwnedFieldBundle"))).sortValues(((OwnedFieldBundleImpl) DnqUtils.<OwnedFieldBundleImpl>getPersistentClassInstance(entity, "OwnedFieldBundle")).getElements(entity), entity);
  }

  public Iterable<Entity> sortValues(Iterable<Entity> elements, Entity entity) {
    // Narrows the given elements to OwnedField and sorts them by ordinal ascending. The bundle
    // argument is not used.
    return QueryOperations.<Entity>query(elements, "OwnedField", new SortByProperty(null, "ordinal", true));
  }

  @NotNull
  public Comparator<Entity> getReversedComparator(Entity entity) {
    // The reverse of CMP: names descending, with null names first.
    return Collections.reverseOrder(CMP);
  }

  public Iterable<Entity> getElements(Entity entity) {
    return super.getElements(entity);
  }

  public Entity createElement(String elementName, Entity entity) {
    // A new element goes after all existing ones. For example, a highest ordinal of 7 gives 8.
    return OwnedFieldImpl.constructor(entity, elementName, getHighestOrdinal(entity) + 1);
  }

  public String getEditor(Entity entity) {
    return "OwnedFieldsBundleContent";
  }

  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor() {
    return ((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String name) {
    return ((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Wraps the generic creator. query narrows the parent's candidates to this name only when "name"
   * is among the queried parameters, while created always sets the name on a new entity.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(final String entityType, final String name, Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String capturedName = name;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "OwnedFieldBundle", new PropertyEqual("name", capturedName));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", capturedName, String.class);
      }
    };
  }

  public static Entity findOrCreate(String name, String[] queriedParams) {
    // Turns the parameter array into a set and runs the creator against the transientEntityStore
    // bean from ServiceLocator.
    return getEntityCreator(__ENTITY_TYPE__, name, BasePersistentClassImpl.<String>buildSet(queriedParams)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }
}
