/*
 * Stores which issue properties a search view shows. Predefined fields are bits in the integer
 * "mask" property. Custom fields use two link sets whose meaning depends on each prototype's
 * "defaultVisibility": hiddenFields holds exceptions to fields that are visible by default, and
 * shownFields holds exceptions to fields that are hidden by default. run registers this object for
 * the "PropertyVisibility" type, and constructor() and the per-entity calls reach it through that
 * registration.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.HashSet;

import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

public class PropertyVisibilityImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "PropertyVisibility";

  /**
   * Registers this object so that DnqUtils.getPersistentClassInstance for "PropertyVisibility"
   * returns it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Starts from an empty mask so that the OR calls that follow switch on exactly the bits of the
    // predefinedFieldBy, predefinedFieldComments and predefinedFieldTag beans.
    PrimitiveAssociationSemantics.set(entity, "mask", Integer.valueOf(0), Integer.class);
    ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(entity, "PropertyVisibility")).setVisible(((IField) ServiceLocator.getBean("predefinedFieldBy")).getVisibilityMask(), true, entity);
    ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(entity, "PropertyVisibility")).setVisible(((IField) ServiceLocator.getBean("predefinedFieldComments")).getVisibilityMask(), true, entity);
    ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(entity, "PropertyVisibility")).setVisible(((IField) ServiceLocator.getBean("predefinedFieldTag")).getVisibilityMask(), true, entity);
    // Both exception sets start empty, so every custom field begins at its default visibility.
    DirectedAssociationSemantics.clearToMany(entity, "hiddenFields");
    DirectedAssociationSemantics.clearToMany(entity, "shownFields");
    return entity;

  }

  public boolean isVisible(int mask, Entity entity) {
    // Any overlap counts, e.g. stored mask 0b0110 with mask 0b0100 gives 0b0100, which is
    // non-zero, so the field is visible.
    return ((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null) & mask) != 0;
  }

  /**
   * Showing ORs the bits in and hiding clears them with AND NOT, e.g. 0b0110 hidden with 0b0100
   * leaves 0b0010; bits outside mask are untouched.
   */
  public void setVisible(int mask, boolean value, Entity entity) {
    if (value) {
      PrimitiveAssociationSemantics.set(entity, "mask", Integer.valueOf((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null) | mask), Integer.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "mask", Integer.valueOf((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null) & ~mask), Integer.class);
    }
  }

  /**
   * Example: a default-hidden prototype that is absent from shownFields reports false.
   */
  public boolean isVisible(Entity customFieldPrototype, Entity entity) {
    return (boolean) PrimitiveAssociationSemantics.get(customFieldPrototype, "defaultVisibility", Boolean.class, null) ? !QueryOperations.contains(AssociationSemantics.getToMany(entity, "hiddenFields"), customFieldPrototype) : QueryOperations.contains(AssociationSemantics.getToMany(entity, "shownFields"), customFieldPrototype);
  }

  /**
   * Only the set that matches the prototype's default visibility is edited; the other set is left
   * as it is.
   */
  public void setVisible(Entity customFieldPrototype, boolean value, Entity entity) {
    if ((Boolean) PrimitiveAssociationSemantics.get(customFieldPrototype, "defaultVisibility", Boolean.class, null)) {
      if (value) {
        DirectedAssociationSemantics.removeToMany(entity, "hiddenFields", customFieldPrototype);
      } else {
        DirectedAssociationSemantics.createToMany(entity, "hiddenFields", customFieldPrototype);
      }
    } else {
      if (value) {
        DirectedAssociationSemantics.createToMany(entity, "shownFields", customFieldPrototype);
      } else {
        DirectedAssociationSemantics.removeToMany(entity, "shownFields", customFieldPrototype);
      }
    }
  }

  /**
   * The link sets are copied into new HashSets, so the DTO holds its own collections rather than
   * the entity's live links.
   */
  public PropertyVisibilityDTO asDTO(Entity entity) {
    return new PropertyVisibilityDTO((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null),
        new HashSet<Entity>(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "hiddenFields")).toListSequence()),
        new HashSet<Entity>(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "shownFields")).toListSequence()));
  }

  /**
   * Creates the entity through the instance registered by run, so run has to have been called for
   * this type beforehand.
   */
  public static Entity constructor() {
    return ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
