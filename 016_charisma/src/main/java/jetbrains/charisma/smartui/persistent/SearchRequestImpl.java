/*
 * Persistent behaviour of the SearchRequest entity, which stores a user's search settings. The
 * constructor links a new request to its owner in both directions and gives it a page size of 25
 * and an aggregated PropertyVisibility. The destructor deals with the guest account's saved
 * queries before the base class deletes the entity.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SearchRequestImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "SearchRequest";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity owner, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "owner", owner);
    PrimitiveAssociationSemantics.set(entity, "resultsPerPage", Integer.valueOf(25), Integer.class);  //  default page size
    AggregationAssociationSemantics.setOneToOne(entity, "propertyVisibility", "searchRequest", PropertyVisibilityImpl.constructor());
    // Sets the owner's "searchRequest" link so the request can be reached from the user.
    DirectedAssociationSemantics.setToOne(owner, "searchRequest", entity);
    return entity;

  }

  public void destructor(Entity entity) {
    Entity owner = AssociationSemantics.getToOne(entity, "owner");
    // The owner is matched by the login "guest"; a missing login reads as "<no user>", so the step
    // is skipped.
    if ("guest".equals(PrimitiveAssociationSemantics.get(owner, "login", String.class, "<no user>"))) {
      // Selects saved queries that also appear as the "backlog" of some Agile entity and links
      // each one to the owner's current "searchRequest" through the savedQueries aggregation.
      for (Entity savedQuery : Sequence.fromIterable(QueryOperations.intersect(AssociationSemantics.getToMany(entity, "savedQueries"), QueryOperations.selectDistinct(QueryOperations.queryGetAll("Agile"), "backlog")))) {
        AggregationAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(owner, "searchRequest"), "savedQueries", "searchRequest", savedQuery);
      }
    }
    super.destructor(entity);
  }

  public Entity getDetailLevel(Entity entity) {
    // An unset detail level reads as DetailLevelImpl.PROPERTIES.
    return (EntityOperations.equals(AssociationSemantics.getToOne(entity, "detailLevel"), null) ? DetailLevelImpl.PROPERTIES.get() : AssociationSemantics.getToOne(entity, "detailLevel"));
  }

  public static Entity constructor(Entity owner) {
    return ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, __ENTITY_TYPE__);
  }
}
