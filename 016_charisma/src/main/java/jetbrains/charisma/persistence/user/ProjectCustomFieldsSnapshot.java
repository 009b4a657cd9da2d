/*
 * Captures, when constructed, every ProjectCustomField together with the prototype, permission
 * names, project and bundle it refers to, plus the set of private CustomFieldPrototype entities.
 * Later code can then read these values from plain final fields without going back through the
 * associations. Both public fields are filled by their initializers when the snapshot is created,
 * and nothing here refreshes them afterwards.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectCustomFieldsSnapshot {
  /**
   * Queries all ProjectCustomField entities and wraps each one in a Field; the Field constructor
   * resolves that field's links eagerly.
   */
  public final List<Field> projectCustomFields = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("ProjectCustomField"))).select(new ISelector<Entity, Field>() {
    public Field select(Entity it) {
      return new Field(it);
    }
  }).toListSequence();
  /**
   * Keeps only the prototypes that CustomFieldPrototypeImpl.filterPrivate returns, held in a
   * HashSet for membership checks.
   */
  public final Set<Entity> privateCustomFields = SetSequence.fromSetWithValues(new HashSet<Entity>(), CustomFieldPrototypeImpl.filterPrivate(((Iterable<Entity>) QueryOperations.queryGetAll("CustomFieldPrototype"))));

  /**
   * Inner, non-static class, so each Field is created through a snapshot instance.
   */
  public class Field {
    public final Entity projectCustomField;
    public final Entity prototype;
    public final String prototypeReadPermissionName;
    public final String prototypeWritePermissionName;
    public final Entity bundle;
    public final EntityId bundleId;
    public final Entity project;

    public Field(Entity field) {
      this.projectCustomField = field;
      this.prototype = AssociationSemantics.getToOne(field, "prototype");
      // Permission names come from the prototype, so fields that share a prototype carry the same
      // names.
      this.prototypeReadPermissionName = (String) PrimitiveAssociationSemantics.get(this.prototype, "readPermissionName", String.class, null);
      this.prototypeWritePermissionName = (String) PrimitiveAssociationSemantics.get(this.prototype, "writePermissionName", String.class, null);
      this.project = AssociationSemantics.getToOne(field, "project");
      // The bundle is obtained through the ProjectCustomField persistent class instance and may be
      // null.
      this.bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field);
      // bundleId mirrors the bundle: it is the bundle's id when a bundle exists and null
      // otherwise.
      if (!EntityOperations.equals(this.bundle, null)) {
        this.bundleId = this.bundle.getId();
      } else {
        this.bundleId = null;
      }
    }
  }
}
