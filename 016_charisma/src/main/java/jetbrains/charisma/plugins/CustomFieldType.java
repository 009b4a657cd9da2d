/*
 * Abstract base for custom field types. Subclasses supply a prefix-tree installer, project-level
 * field creation, string conversion, comparison, filtering and value access. The installer and the
 * standalone filter field are created by subclass hooks in field initializers, and the constructor
 * then starts the installer listening. Prototypes and project custom fields are found by lookup
 * and created on a miss under a lock on CustomFieldType.class. registerAssociation adds an Issue
 * association to the model metadata named by the prototype's id, and reserves a link id for it in
 * the entity store.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.persistent.IssueContainerExtension;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationType;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CustomFieldType<T extends Entity, V> implements IPrefixTreeInstaller {
  /**
   * These initializers call subclass hooks while the base class is still being constructed, so the
   * overrides run before the subclass's own fields are assigned.
   */
  private IField aloneCustomField = createAloneCustomField();
  public CustomFieldInstaller installer = createInstaller();
  private String localizationId;
  private String myName;
  private String myEditor;
  private String myEditorMobile;

  protected CustomFieldType() {
    // Field initializers run before the constructor body, so installer is already set here.
    installer.listen();
  }

  protected Entity createPrototype(final String name) {
    return CustomFieldPrototypeImpl.constructor(name, this);
  }

  protected abstract CustomFieldInstaller createInstaller();

  protected abstract T createProjectCustomField(final Entity project, final Entity prototype);

  @Nullable
  public IField getFilterField(final Entity prototype) {
    return installer.getFilterField(prototype);
  }

  public abstract V createValueFromString(String value);

  public String createStringFromValue(@NotNull V value) {
    // Renders with an empty string as the text shown for a null value.
    return getValueRenderer("").getPresentation(value);
  }

  public abstract FieldValueRenderer<V> getValueRenderer(String nullValueText);

  public FieldValueRenderer<?> getSingleValueRenderer(String nullValueText) {
    // A null text is turned into an empty string before the value renderer is requested.
    return getValueRenderer(nullValueText == null ? "" : nullValueText);
  }

  public CustomFieldWrapper<T, V> getFieldWrapper(Entity i, T field) {
    // Resolves the issue entity to its container and delegates to the abstract overload.
    return getFieldWrapper(IssueContainerExtension.getContainer(i), field);
  }

  public abstract CustomFieldWrapper<T, V> getFieldWrapper(IssueContainer issue, T field);

  public abstract void setValue(Entity i, Entity field, V value);

  public boolean canSetValue(final Entity i, final Entity field, Object value) {
    // The default ignores the value. It only checks that the prototype is enabled for this issue.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).isEnabledFor(i, field);
  }

  public abstract void setValues(Entity i, Entity field, Iterable<Object> value);

  public void addValue(Entity i, final Entity field, Object value) {
    // Types that support adding single values must override this; the default throws.
    throw new UnsupportedOperationException();
  }

  public void removeValue(Entity i, final Entity field, Object value) {
    throw new UnsupportedOperationException();
  }

  public abstract V getValue(Entity i, Entity field);

  public abstract Iterable<Object> getValues(Entity i, Entity field);

  public Iterable<Object> sortValues(final Iterable<Object> values) {
    // Sorts ascending (true) with the subclass's compare.
    return Sequence.fromIterable(values).sort(new Comparator<Object>() {
      @Override
      public int compare(Object v1, Object v2) {
        return CustomFieldType.this.compare(v1, v2);
      }
    }, true);
  }

  public abstract int compare(Object v1, Object v2);

  public abstract boolean isMultiValue();

  public abstract Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity field, V value);

  public T getProjectCustomField(final Entity project, final Entity prototype) {
    // Looks for this project's field that links to the prototype. On a miss it creates one under
    // the class-wide lock.
    T instance = (T) QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
    if (EntityOperations.equals(instance, null)) {
      // The new project field gets the prototype's defaults applied immediately after creation.
      synchronized (CustomFieldType.class) {
        instance = this.createProjectCustomField(project, prototype);
        ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(prototype, "defaults"), "CustomFieldDefaults")).apply(instance, AssociationSemantics.getToOne(prototype, "defaults"));
      }
    }
    return instance;
  }

  public Entity getPrototype(final String name) {
    // Fast lookup without locking. On a miss, syncCreatePrototype repeats the lookup under the
    // lock, so two threads asking for the same name do not both create a prototype.
    Entity instance = CustomFieldPrototypeImpl.findPrototype(name);
    if (EntityOperations.equals(instance, null)) {
      instance = this.syncCreatePrototype(name);
    }
    return instance;
  }

  public Entity syncCreatePrototype(final String name) {
    Entity instance;
    synchronized (CustomFieldType.class) {
      instance = CustomFieldPrototypeImpl.findPrototype(name);
      if (EntityOperations.equals(instance, null)) {
        instance = this.createPrototype(name);
      }
    }
    return instance;
  }

  public boolean isHidden() {
    return false;
  }

  public boolean permitsDefaultValue() {
    return true;
  }

  public abstract String getValueType();

  public Class getValueClass() {
    return Entity.class;
  }

  public String getTypeName() {
    return this.getClass().getName();
  }

  public void registerAssociation(Entity prototype) {
    ModelMetaData metaData = ((ModelMetaData) ServiceLocator.getBean("modelMetaData"));
    String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    // Registration is skipped when the Issue association with this id already exists, so repeated
    // calls add nothing.
    if (!(((ModelMetaDataImpl) metaData).hasAssociation("Issue", this.getValueType(), id))) {
      // Issue-side cardinality is 0..n for multi-value types and 0..1 otherwise. The opposite end
      // is 0..n in both cases.
      AssociationEndCardinality associationEndCardinality = this.isMultiValue() ? AssociationEndCardinality._0_n : AssociationEndCardinality._0_1;
      metaData.addAssociation("Issue", this.getValueType(), this.getAssociationType(), id, associationEndCardinality, false, true, false, true, id, AssociationEndCardinality._0_n, false, false, false, false);
      PersistentEntityStoreImpl store = (PersistentEntityStoreImpl) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"));
      // Requires an active transaction. getLinkId is called with true so that the link name gets
      // an id in the store.
      PersistentStoreTransaction txn = store.getAndCheckCurrentTransaction();
      store.getLinkId(txn, id, true);
    }
  }

  public AssociationType getAssociationType() {
    return AssociationType.Undirected;
  }

  public void unregisterAssocation(Entity prototype) {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  public void install() {
    this.installer.install();
  }

  public void setDefaults(final Entity defaults, final Map<String, String> defaultsMap) {
  }

  public Map<String, String> getDefaults(final Entity defaults) {
    // By default a type has no defaults, so it returns an empty insertion-ordered map. setDefaults
    // does nothing.
    return MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false));
  }

  public void checkAutoAttachedConstraints(Entity defaults) {
  }

  public IField getAloneCustomField() {
    return aloneCustomField;
  }

  public void addFieldToPrefixTrees(final Entity field) {
    this.installer.add(field);
  }

  public void removeFieldFromPrefixTrees(final Entity field) {
    this.installer.remove(field);
  }

  protected abstract IField createAloneCustomField();

  public abstract String getProjectFieldType();

  public _FunctionTypes._return_P1_E0<? extends Object, ? super Object> getBeanCreator() {
    // Null means this type provides no bean creator.
    return null;
  }

  public Entity createEmptyDefaults() {
    return CustomFieldDefaultsImpl.constructor();
  }

  public abstract boolean isBundleType();

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public String getNamePresentation() {
    // Localizes the message id stored by setNamePresentation, with no arguments.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(localizationId, new Object[0]);
  }

  public void setNamePresentation(String value) {
    localizationId = value;
  }

  public String getEditor() {
    return myEditor;
  }

  public void setEditor(String value) {
    myEditor = value;
  }

  public String getEditorMobile() {
    return myEditorMobile;
  }

  public void setEditorMobile(String value) {
    myEditorMobile = value;
  }

  public static boolean hasChanges(final Entity issue, final Entity field) {
    // True when the issue's change set in the current transaction includes the property or link
    // named by the field's id. The issue must be a TransientEntity.
    return EntityOperations.hasChanges((TransientEntity) issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "AbstractCustomFieldPrototype")).getId(field));
  }
}
