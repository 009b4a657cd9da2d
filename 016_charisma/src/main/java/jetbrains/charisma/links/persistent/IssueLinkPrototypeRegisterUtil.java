package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationType;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Makes the two issue associations of a link type (IssueLinkPrototype) known to the model: the
 * source keeps its targets under the source-to-target name, the target its sources under the
 * target-to-source name; both ends hold any number of issues, and a deleted issue leaves the
 * links of the others.
 */
public class IssueLinkPrototypeRegisterUtil {
  private IssueLinkPrototypeRegisterUtil() {
  }

  /**
   * Does nothing when the association is already registered. Must be called within a transaction.
   */
  public static void registerPrototype(Entity prototype) {
    ModelMetaData metaData = (ModelMetaData) ServiceLocator.getBean("modelMetaData");
    String outward = (String) PrimitiveAssociationSemantics.get(prototype, "sourceToTargetAssociationName", String.class, null);
    String inward = (String) PrimitiveAssociationSemantics.get(prototype, "targetToSourceAssociationName", String.class, null);
    if (((ModelMetaDataImpl) metaData).hasAssociation("Issue", "Issue", outward)) {
      return;
    }
    metaData.addAssociation("Issue", "Issue", AssociationType.Undirected, outward, AssociationEndCardinality._0_n, false, true, false, true, inward, AssociationEndCardinality._0_n, false, true, false, true);
    PersistentEntityStoreImpl store = (PersistentEntityStoreImpl) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"));
    PersistentStoreTransaction txn = store.getAndCheckCurrentTransaction();
    store.getLinkId(txn, outward, true);
    store.getLinkId(txn, inward, true);
  }
}
