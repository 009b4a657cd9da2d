package jetbrains.charisma.plugins;

import java.util.Collection;

import jetbrains.exodus.entitystore.Entity;

/**
 * The "issueBoardsProvider" bean: the agile boards (sprints) an issue is on, for the issue page.
 */
public interface IssueBoardsProvider {
  /**
   * Links to the sprints of the boards the current user can see that hold the issue.
   */
  Collection<SprintLink> getSprintLinks(Entity issue);

  /**
   * The command that adds an issue to a board, without the board name (e.g. "Board").
   */
  String getBoardCommandPrefix();

  /**
   * A sprint shown as a link: its text (board and sprint names) and its URL.
   */
  class SprintLink {
    private final String text;
    private final String url;

    public SprintLink(String text, String url) {
      this.text = text;
      this.url = url;
    }

    public String getText() {
      return text;
    }

    public String getUrl() {
      return url;
    }
  }
}
