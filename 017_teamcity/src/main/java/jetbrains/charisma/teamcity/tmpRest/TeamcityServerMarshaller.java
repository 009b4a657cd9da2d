/*
 * Maps a TeamCity server entity's login and timeout settings to string parameters and back. The
 * password is never exported, and on write it is changed only when the caller sends it. Timeouts
 * round-trip through parseTimeOut, so the "null" text written for an unset timeout reads back as
 * null. Construction, modification and removal are always allowed.
 */
package jetbrains.charisma.teamcity.tmpRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.integration.rest.IntegrationMarshaller;

public class TeamcityServerMarshaller extends IntegrationMarshaller<Entity> {
  public TeamcityServerMarshaller() {
  }

  public Map<String, String> getAdditionalParams(Entity t) {
    Map<String, String> ret = MapSequence.fromMap(new HashMap<String, String>());
    MapSequence.fromMap(ret).put("login", (String) PrimitiveAssociationSemantics.get(t, "login", String.class, null));
    MapSequence.fromMap(ret).put("socketTimeOut", "" + ((Integer) PrimitiveAssociationSemantics.get(t, "socketTimeOut", Integer.class, null)));
    MapSequence.fromMap(ret).put("readTimeOut", "" + ((Integer) PrimitiveAssociationSemantics.get(t, "readTimeOut", Integer.class, null)));
    return ret;
  }

  public void setAdditionalParams(Entity t, Map<String, String> params) {
    PrimitiveAssociationSemantics.set(t, "login", MapSequence.fromMap(params).get("login"), String.class);
    // Only a present key updates the password, so a client that omits "password" leaves the stored
    // one as it was. A present key with a null value passes null on.
    if (MapSequence.fromMap(params).containsKey("password")) {
      PrimitiveAssociationSemantics.set(t, "password", MapSequence.fromMap(params).get("password"), String.class);
    }
    PrimitiveAssociationSemantics.set(t, "socketTimeOut", parseTimeOut(MapSequence.fromMap(params).get("socketTimeOut")), Integer.class);
    PrimitiveAssociationSemantics.set(t, "readTimeOut", parseTimeOut(MapSequence.fromMap(params).get("readTimeOut")), Integer.class);
  }

  /**
   * Returns null for null, "", or the literal "null" that getAdditionalParams emits for an unset
   * timeout. Otherwise Integer.valueOf parses the text, so "30000" gives 30000, while "abc" or
   * "1.5" throws NumberFormatException.
   */
  private static Integer parseTimeOut(String value) {
    if (value == null || value.length() == 0 || "null".equals(value)) {
      return null;
    }
    return Integer.valueOf(value);
  }

  public boolean allowModification(Entity t) {
    return true;
  }

  public boolean allowConstruction() {
    return true;
  }

  public boolean allowRemoval(Entity t) {
    return true;
  }
}
