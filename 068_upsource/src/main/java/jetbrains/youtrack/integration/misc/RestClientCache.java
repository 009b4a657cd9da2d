package jetbrains.youtrack.integration.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import org.springframework.stereotype.Service;

/**
 * The REST clients of the integrated servers, one per server entity, made on first use and kept
 * until the server's connection settings change (bean "restClientCache").
 */
@Service("restClientCache")
public class RestClientCache {
  private final Map<EntityId, Object> clients = new ConcurrentHashMap<EntityId, Object>();

  public Object get(Entity server, _FunctionTypes._return_P0_E0<?> factory) {
    EntityId id = server.getId();
    Object client = clients.get(id);
    if (client == null) {
      client = factory.invoke();
      Object existing = ((ConcurrentHashMap<EntityId, Object>) clients).putIfAbsent(id, client);
      if (existing != null) {
        client = existing;
      }
    }
    return client;
  }

  public void reset(Entity server) {
    clients.remove(server.getId());
  }
}
