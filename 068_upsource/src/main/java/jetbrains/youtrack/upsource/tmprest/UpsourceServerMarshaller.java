/*
 * Supplies extra REST fields for an Upsource server entity: reading returns a map holding only
 * serviceId. Writing ignores the params, so serviceId cannot be set through this marshaller.
 */
package jetbrains.youtrack.upsource.tmprest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.integration.rest.IntegrationMarshaller;

public class UpsourceServerMarshaller extends IntegrationMarshaller<Entity> {
  @Override
  public Map<String, String> getAdditionalParams(Entity server) {
    // The value comes from the serviceId property with a null default, so a server without that
    // property is published with a null value.
    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), "serviceId")
        .withValues((String) PrimitiveAssociationSemantics.get(server, "serviceId", String.class, null));
  }

  @Override
  public void setAdditionalParams(Entity server, Map<String, String> params) {
  }
}
