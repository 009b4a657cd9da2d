package jetbrains.youtrack.integration.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import org.springframework.stereotype.Service;

/**
 * What each changes processor is doing now (progress) and the last thing that needs the admin's
 * attention (state), kept in memory by processor id (bean "progressStateHolder").
 */
@Service("progressStateHolder")
public class ProgressStateHolder {
  private final Map<EntityId, String> progressMessages = new ConcurrentHashMap<EntityId, String>();
  private final Map<EntityId, String> stateMessages = new ConcurrentHashMap<EntityId, String>();

  public void setProgressMessage(Entity processor, String message) {
    put(progressMessages, processor, message);
  }

  public String getProgressMessage(Entity processor) {
    return progressMessages.get(processor.getId());
  }

  public void setStateMessage(Entity processor, String message) {
    put(stateMessages, processor, message);
  }

  public String getStateMessage(Entity processor) {
    return stateMessages.get(processor.getId());
  }

  /**
   * Forgets both messages, e.g. when processing starts over.
   */
  public void clear(Entity processor) {
    progressMessages.remove(processor.getId());
    stateMessages.remove(processor.getId());
  }

  private static void put(Map<EntityId, String> messages, Entity processor, String message) {
    if (message == null) {
      messages.remove(processor.getId());
    } else {
      messages.put(processor.getId(), message);
    }
  }
}
