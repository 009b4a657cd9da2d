package jetbrains.charisma.smartadmin.rest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Conversions of request data for the admin REST API.
 */
public class RestEntities {
  private RestEntities() {
  }

  /**
   * The parameters with their first values, in request order.
   */
  public static Map<String, String> getSingleValuedMap(MultivaluedMap<String, String> parameters) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
      List<String> values = entry.getValue();
      result.put(entry.getKey(), values == null || values.isEmpty() ? null : values.get(0));
    }
    return result;
  }
}
