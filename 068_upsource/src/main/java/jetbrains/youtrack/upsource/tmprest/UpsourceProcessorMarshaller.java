/*
 * Supplies extra REST fields for an Upsource processor entity. Reading copies two stored
 * properties into a new map, and writing ignores incoming params, so these fields cannot be
 * changed through this marshaller.
 */
package jetbrains.youtrack.upsource.tmprest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.integration.rest.IntegrationMarshaller;

public class UpsourceProcessorMarshaller extends IntegrationMarshaller<Entity> {
  @Override
  public Map<String, String> getAdditionalParams(Entity t) {
    // Keys and values pair by position, so the stored upsourceHubResourceKey is published under
    // the key upsourceProjectKey. A property that is not set yields a null value because null is
    // passed as the default.
    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), "upsourceProjectName", "upsourceProjectKey")
        .withValues((String) PrimitiveAssociationSemantics.get(t, "upsourceProjectName", String.class, null), (String) PrimitiveAssociationSemantics.get(t, "upsourceHubResourceKey", String.class, null));
  }

  @Override
  public void setAdditionalParams(Entity t, Map<String, String> params) {

  }
}
