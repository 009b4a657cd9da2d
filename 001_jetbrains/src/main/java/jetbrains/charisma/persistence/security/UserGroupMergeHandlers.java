package jetbrains.charisma.persistence.security;

import java.util.Collections;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Every user group merge handler bean of the context, run in turn when a group is merged or
 * deleted.
 */
@Component
public class UserGroupMergeHandlers {
  private List<UserGroupMergeHandler> handlers = Collections.emptyList();

  public List<UserGroupMergeHandler> getHandlers() {
    return handlers;
  }

  @Autowired(required = false)
  public void setHandlers(List<UserGroupMergeHandler> handlers) {
    this.handlers = handlers;
  }
}
