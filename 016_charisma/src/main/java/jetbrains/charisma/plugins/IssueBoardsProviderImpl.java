package jetbrains.charisma.plugins;

import java.util.Collection;
import java.util.Collections;

import jetbrains.exodus.entitystore.Entity;

/**
 * The "issueBoardsProvider" bean: the sprints an issue is on and the command that adds it to a
 * board.
 */
public class IssueBoardsProviderImpl implements IssueBoardsProvider {
  // The tree holds no agile board model (no boards, no sprints), so no issue is on a sprint.
  public Collection<SprintLink> getSprintLinks(Entity issue) {
    return Collections.emptyList();
  }

  public String getBoardCommandPrefix() {
    return "Board";
  }
}
