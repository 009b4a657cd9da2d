package jetbrains.youtrack.commands.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;

/**
 * A recent command as kept in the session by RecentCommandsCache and offered as a completion of
 * the whole command text: the command is the option, the comment that went with it the
 * description. The users and groups the comment was visible to are copied out of the store, so
 * the entry outlives the transaction it was read in.
 */
public class CachedRecentCommand extends SuggestItemImpl implements Serializable {
  private final Entity user;
  private final String comment;
  private final List<Entity> visibleGroups;
  private final List<Entity> visibleUsers;
  private final Long recentExecution;

  public CachedRecentCommand(Entity user, String command, String comment, Iterable<Entity> visibleGroups, Iterable<Entity> visibleUsers, Long recentExecution) {
    super(command, (comment == null ? "" : comment), 0, (command == null ? 0 : command.length()), 0, 0);
    this.user = user;
    this.comment = comment;
    this.visibleGroups = toList(visibleGroups);
    this.visibleUsers = toList(visibleUsers);
    this.recentExecution = recentExecution;
  }

  /**
   * A copy whose completion settings can be changed without touching the original.
   */
  public CachedRecentCommand(CachedRecentCommand copy) {
    this(copy.user, copy.getOption(), copy.comment, copy.visibleGroups, copy.visibleUsers, copy.recentExecution);
    setCompletionStart(copy.getCompletionStart());
    setCompletionEnd(copy.getCompletionEnd());
    setMatchingStart(copy.getMatchingStart());
    setMatchingEnd(copy.getMatchingEnd());
    setPrefix(copy.getPrefix());
    setSuffix(copy.getSuffix());
    setGroup(copy.getGroup());
    setComplete(copy.isComplete());
  }

  public Entity getUser() {
    return user;
  }

  public String getComment() {
    return comment;
  }

  public Iterable<Entity> getVisibleGroups() {
    return visibleGroups;
  }

  public Iterable<Entity> getVisibleUsers() {
    return visibleUsers;
  }

  public Long getRecentExecution() {
    return recentExecution;
  }

  private static List<Entity> toList(Iterable<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>();
    if (entities != null) {
      for (Entity entity : Sequence.fromIterable(entities)) {
        result.add(entity);
      }
    }
    return result;
  }
}
