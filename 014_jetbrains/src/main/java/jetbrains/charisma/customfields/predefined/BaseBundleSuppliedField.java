/*
 * Supplies a predefined custom field whose values come from a named bundle entity, adding bundle
 * lookup and creation to the base supplied-field flow. The bundle name is the localized message
 * for a configurable key in the application locale. getFieldBundle finds a bundle by that name and
 * keeps it when a subclass accepts its kind; otherwise it has the subclass build a fresh one.
 * createDefaults and createProjectFieldFromPrototype both go through getFieldBundle, so defaults
 * and project fields point at that bundle. Subclasses supply the bundle kind check, bundle
 * construction and the default value name.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldDefaultsImpl;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BaseBundleSuppliedField extends BaseSuppliedField {
  /**
   * Localization key whose message in the application locale is the bundle name; it must be set
   * before getBundleName or getFieldBundle is called.
   */
  private String myFieldBundleLocalizationId;

  public BaseBundleSuppliedField() {
    super();
  }

  public Entity getFieldBundle() {
    final String bundleName = getBundleName();
    // Only the first bundle with this exact name is considered, whatever its kind.
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "Bundle", new PropertyEqual("name", bundleName)));

    if (!(EntityOperations.equals(bundle, null))) {
      // A bundle is reused only when it is a field bundle and the subclass accepts its concrete
      // kind; any other bundle holding this name falls through to the rename below.
      if (DnqUtils._instanceOf(bundle, "FieldBundle")) {
        Entity fieldBundle = DnqUtils.cast(bundle, "FieldBundle");
        if (bundleMatchesType(fieldBundle)) {
          return fieldBundle;
        }
      }

      // an existing bundle of another kind holds the name, so it is renamed out of the way
      PrimitiveAssociationSemantics.set(bundle, "name", UniqueBundleNameUtil.generateUniqueName(bundleName), String.class);
    }
    // Reached both when no bundle had the name and after a clashing one was renamed, so the new
    // bundle always gets the original name.
    return createBundle(bundleName);
  }

  public String getBundleName() {
    return ((Localizer)ServiceLocator.getBean("localizer")).getMsgInLocale(getFieldBundleLocalizationId(), ApplicationMetaDataImpl.getLocale(), new Object[]{});
  }

  @Override
  public Entity createDefaults() {
    // Builds defaults tied to the field bundle, then reads that bundle back through the defaults'
    // link so the default value is searched among its children.
    final Entity defaults = BundleCustomFieldDefaultsImpl.constructor(getFieldBundle());
    final Entity fieldsBundle = AssociationSemantics.getToOne(defaults, "bundle");
    final String defaultValueName = getDefaultValueName();
    // Empties the default values and resets their order counter to zero before any value is added.
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(defaults, "defaultValues");
        return PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
      }
    }.invoke();

    if (defaultValueName != null) {
      // Picks the first child whose stored name or whose presentation equals the default value
      // name, so a match in either form counts.
      final Entity field = QueryOperations.getFirst(Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(fieldsBundle, "children")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return nullSafeEquals(PrimitiveAssociationSemantics.get(it, "name", String.class, null), defaultValueName) || nullSafeEqualsPresentation(((FieldImpl)DnqUtils.getPersistentClassInstance(it, "Field")).getPresentation(it), defaultValueName);
        }
      }));
      new _FunctionTypes._return_P0_E0<Comparable>() {
        public Comparable invoke() {
          final Entity addend = field;
          DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);

          // Raises the defaults' order counter by 256 and stamps the new counter value on the
          // added element; after the reset above, the single default value gets order 256.
          return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", ((int) ((Integer)PrimitiveAssociationSemantics.get(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null)) + 256), Integer.class), Integer.class);
        }
      }.invoke();
    }

    // Copies the subclass's empty-value policy and the localized empty-field text onto the
    // defaults.
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", canHaveNullValue(), Boolean.class);
    PrimitiveAssociationSemantics.set(defaults, "nullValueText", getEmptyFieldText(), String.class);
    return defaults;
  }

  public abstract String getDefaultValueName();

  /**
   * Bundle fields default to not allowing an empty value; subclasses may override this.
   */
  protected boolean canHaveNullValue() {
    return false;
  }

  @Override
  protected Entity createProjectFieldFromPrototype(Entity project, Entity prototype) {
    Entity createdField = super.createProjectFieldFromPrototype(project, prototype);
    // Attaches the bundle only when the prototype's type is this field's own type, and only if the
    // created project field has no bundle yet, so an existing bundle link is kept.
    if (((AbstractCustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == getCustomFieldType()) {
      Entity bundleField = DnqUtils.cast(createdField, "BundleProjectCustomField");
      if (EntityOperations.equals(AssociationSemantics.getToOne(bundleField, "bundle"), null)) {
        DirectedAssociationSemantics.setToOne(bundleField, "bundle", getFieldBundle());
      }
    }
    return createdField;
  }

  protected abstract boolean bundleMatchesType(Entity field);

  protected abstract Entity createBundle(String bundleName);

  public String getFieldBundleLocalizationId() {
    return myFieldBundleLocalizationId;
  }

  public void setFieldBundleLocalizationId(String value) {
    myFieldBundleLocalizationId = value;
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    // True when both are null, or when first equals second.
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean nullSafeEqualsPresentation(Object first, Object second) {
    return first != null ?
      first.equals(second)
      :
      first == second
      ;
  }
}
