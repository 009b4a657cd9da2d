/*
 * Turns an existing custom field prototype entity into a removed-prototype entity of this type and
 * finds such entities by id. The persistence runtime keeps one registered instance per entity
 * type, and the static constructor fetches it to build the new entity. Building the new entity
 * copies the old one through the superclass, moves its ordinal into the negative range and links
 * each project that listed the old prototype to the new one.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings(value = {"UnusedDeclaration"})
public class RemovedCustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  private static String __ENTITY_TYPE__ = "RemovedCustomFieldPrototype";

  public void run() {
    // Registers this object as the instance for its entity type, so run must be called before the
    // static constructor can look it up.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity copy, String _entityType_) {
    final Entity entity = super._constructor(copy, _entityType_);
    {// transfer data from previous version
      // The copy must have an ordinal set, because the Integer read here is unboxed into an int.
      int prevOrdinal = PrimitiveAssociationSemantics.get(copy, "ordinal", Integer.class, null);
      // make unique ordinals
      PrimitiveAssociationSemantics.set(entity, "ordinal", (-prevOrdinal - 1), Integer.class);
    }
    {// transfer children's links referencing copy
      // Each project whose prototypes link holds the old copy also gets the new entity added to
      // that link.
      Sequence.fromIterable(QueryOperations.query(null, "Project", new LinkEqual("prototypes", copy))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          DirectedAssociationSemantics.createToMany(it, "prototypes", entity);
        }
      });
    }

    return entity;
  }

  // Constructors
  public static Entity constructor(Entity copy) {
    return ((RemovedCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(copy, __ENTITY_TYPE__);
  }

  // Finders
  public static Entity findById(String id) {
    // Gives the first match when several share the id, or none when no entity has it.
    return QueryOperations.getFirst(QueryOperations.query(null, "RemovedCustomFieldPrototype", new PropertyEqual("id", id)));
  }
}
