/*
 * Holds the persistent behaviour for "Field" entities, which are named, ordered and coloured
 * elements of a bundle. run registers this object under the entity type name, and the static
 * constructor methods look that instance up with the same key before calling the protected
 * _constructor overloads. Those overloads create the entity, link it into the bundle's "children"
 * association and set its properties. The before-flush trigger normalises and validates the name.
 * Other methods cover presentation, colour, permissions, copying, renumbering and a query-based
 * find-or-create.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class FieldImpl extends BasePersistentClassImpl {

  /**
   * Serves both as the registration key used by run and the static constructors, and as the entity
   * type handed to _constructor.
   */
  private static String __ENTITY_TYPE__ = "Field";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Sets the many-to-one link on both sides, so the new entity appears in bundle.children and its
   * own "bundle" points back; ordinal is boxed and stored as an Integer.
   */
  protected Entity _constructor(Entity bundle, String name, int ordinal, String description, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    UndirectedAssociationSemantics.setManyToOne(bundle, "children", "bundle", entity);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "ordinal", ordinal, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "description", description, String.class);
    return entity;
  }

  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    UndirectedAssociationSemantics.setManyToOne(bundle, "children", "bundle", entity);
    return entity;
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Runs only for new entities or ones whose name changed, so untouched fields skip the checks.
   * The name is trimmed and written back before any check runs. A stored name of "  Open "
   * therefore becomes "Open" and then collides with an existing "Open", while a name of only
   * spaces trims to "" and is rejected as empty.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (EntityOperations.isNew(entity) || EntityOperations.hasChanges(((TransientEntity) entity), "name")) {
      PrimitiveAssociationSemantics.set(entity, "name", trim_r13aj1_a2a0a1a4((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)), String.class);
      if (isEmpty_r13aj1_a0b0b0e((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null))) {
        // A removed entity gets an exception without the entity attached; otherwise the entity is
        // passed so the error can refer to it.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Name_can_t_be_empty"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Name_can_t_be_empty"), ((TransientEntity) entity))));
      }
      // The localized label for the name property, passed to both checks below together with the
      // property key.
      String name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Name");
      Constraints.assertNoBadChars(entity, "name", name, "</>");
      Constraints.assertNameIsOk(entity, "name", name, new String[]{".."});
      // The uniqueness check only applies when the field has a bundle. It searches that bundle's
      // Field children with an equal name. The filter excludes the entity itself, which is already
      // among the children and would otherwise always match.
      if ((!EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null) && !QueryOperations.isEmpty(Sequence.<Entity>fromIterable(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"), "Field", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !EntityOperations.equals(it, entity);
        }
      })))) {
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Element_name_should_be_unique"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Field.Element_name_should_be_unique"), ((TransientEntity) entity))));
      }
    }
  }

  /**
   * Fails with NullPointerException for a null entity and otherwise always throws
   * UnsupportedOperationException, so a working copy needs an overriding implementation.
   */
  public Entity createCopy(Entity bundle, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getPresentation(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }

  public void setColor(int index, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "colorIndex", index, Integer.class);
  }

  public String getMyColor(Entity entity) {
    // colorIndex is read with a null default and handed to the palette as an Integer.
    return IndexedPallete.getCssClassByIndex((Integer) PrimitiveAssociationSemantics.get(entity, "colorIndex", Integer.class, null));
  }

  public boolean canUpdate(Entity user, Entity entity) {
    // False when the field has no bundle; otherwise the answer comes from the bundle's isEditable
    // for this user.
    return (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null) && ((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "Bundle")).isEditable(user, AssociationSemantics.getToOne(entity, "bundle")));
  }

  public String getMyColorTweaked(Entity entity) {
    // Unboxing with intValue means colorIndex must be set here. The palette class is returned with
    // the prefix "c0mb0 ".
    return "c0mb0 " + IndexedPallete.getCssClassByIndex(((Integer) PrimitiveAssociationSemantics.get(entity, "colorIndex", Integer.class, null)).intValue());
  }

  public Object createBean(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Copies the four plain properties but not the bundle link. A source without description gets
   * "<no description>", and one without colorIndex gets 0.
   */
  public void copyProperties(Entity from, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "name", (Comparable) PrimitiveAssociationSemantics.get(from, "name", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(entity, "ordinal", (Comparable) PrimitiveAssociationSemantics.get(from, "ordinal", Integer.class, null), Integer.class);
    PrimitiveAssociationSemantics.set(entity, "description", (Comparable) PrimitiveAssociationSemantics.get(from, "description", String.class, "<no description>"), String.class);
    PrimitiveAssociationSemantics.set(entity, "colorIndex", (Comparable) PrimitiveAssociationSemantics.get(from, "colorIndex", Integer.class, 0), Integer.class);
  }

  public static Entity constructor(Entity bundle, String name, int ordinal, String description) {
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, description, __ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity bundle) {
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  protected static Entity constructor() {
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Renumbers ordinals densely from zero in iteration order, e.g. fields [A, B, C] get 0, 1, 2; an
   * empty iterable changes nothing.
   */
  public static void reorder(Iterable<Entity> fields) {
    int i = 0;
    for (Entity field : Sequence.<Entity>fromIterable(fields)) {
      PrimitiveAssociationSemantics.set(field, "ordinal", i++, Integer.class);
    }
  }

  /**
   * query narrows the parent creator's results by only the attributes named in queriedParams. For
   * example, {"bundle", "name"} matches Fields in that bundle with that name, whatever their
   * ordinal or description. created sets all four attributes regardless of which ones were
   * queried.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final Entity bundle, final String name, final int ordinal, final String description, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("bundle")) {
          result = QueryOperations.query(result, "Field", new LinkEqual("bundle", bundle));
        }
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "Field", new PropertyEqual("name", name));
        }
        if (queriedParams.contains("ordinal")) {
          result = QueryOperations.query(result, "Field", new PropertyEqual("ordinal", ordinal));
        }
        if (queriedParams.contains("description")) {
          result = QueryOperations.query(result, "Field", new PropertyEqual("description", description));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        UndirectedAssociationSemantics.setManyToOne(bundle, "children", "bundle", entity);
        PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
        PrimitiveAssociationSemantics.set(entity, "ordinal", ordinal, Integer.class);
        PrimitiveAssociationSemantics.set(entity, "description", description, String.class);
      }
    };
  }

  /**
   * Turns the parameter-name array into a set and runs the creator above against the
   * transientEntityStore bean.
   */
  public static Entity findOrCreate(Entity bundle, String name, int ordinal, String description, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, bundle, name, ordinal, description, BasePersistentClassImpl.buildSet(queriedParams)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

  /**
   * Null-safe trim: null stays null.
   */
  public static String trim_r13aj1_a2a0a1a4(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * True for null or a zero-length string; whitespace is not treated as empty.
   */
  public static boolean isEmpty_r13aj1_a0b0b0e(String str) {
    return str == null || str.length() == 0;
  }

}
