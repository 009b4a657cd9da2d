/*
 * Keeps an in-memory list of a user's recent commands for one session, loaded from the
 * recentCommands of the user's profile. It offers these commands as completion suggestions for
 * command input. A read-write lock guards the list: getLastCommand and getSuggests read it under
 * the read lock, while commandExecuted saves the command through RecentCommandImpl and rebuilds
 * the list under the write lock. The constructor is private, so instances come only from get,
 * which stores one in the HTTP session, or from getForTesting.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.LocalizedSuggestItemSeparator;

import webr.framework.controller.BaseApplication;
import org.apache.commons.lang.StringUtils;

public class RecentCommandsCache implements Serializable {
  public static int MAX_SAVED_COMMANDS = 10;
  private static final SuggestItem SEPARATOR = new LocalizedSuggestItemSeparator("recent_commands.description");
  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * Holds the entries in the order init loaded them, sorted by recentExecution; getLastCommand
   * treats the first entry as the latest.
   */
  private List<CachedRecentCommand> commands = ListSequence.fromList(new LinkedList<CachedRecentCommand>());

  private RecentCommandsCache(Entity user) {
    init(user);
  }

  /**
   * Appends to the current list without clearing it, so a reload must clear commands first, as
   * commandExecuted does.
   */
  private void init(Entity user) {
    for (Entity rc : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "recentCommands"), "RecentCommand", new SortByProperty(null, "recentExecution", false)))) {
      ListSequence.fromList(this.commands).addElement(new CachedRecentCommand(user, (String) PrimitiveAssociationSemantics.get(rc, "command", String.class, null), PrimitiveAssociationSemantics.getBlobAsString(rc, "comment"), AssociationSemantics.<Entity>getToMany(rc, "permittedGroup"), AssociationSemantics.<Entity>getToMany(rc, "permittedUser"), (Long) PrimitiveAssociationSemantics.get(rc, "recentExecution", null)));
    }
  }

  public CachedRecentCommand getLastCommand() {
    ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
    try {
      lock.lock();
      // Returns null on an empty list instead of throwing.
      return (ListSequence.fromList(this.commands).isEmpty() ? null : ListSequence.fromList(this.commands).first());
    } finally {
      lock.unlock();
    }
  }

  public Iterable<SuggestItem> getSuggests(final String command, final int cursorPos) {
    // Matching is case-insensitive on the text before the cursor. For example, command "for me"
    // with cursorPos 3 gives "for", which matches an option starting with "For:".
    final String commandToCursor = StringUtils.substring(command, 0, cursorPos).toLowerCase();
    ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
    try {
      lock.lock();
      List<SuggestItem> res = ListSequence.fromList(new LinkedList<SuggestItem>());
      ListSequence.fromList(res).addSequence(ListSequence.fromList(this.commands).where(new IWhereFilter<CachedRecentCommand>() {
        public boolean accept(CachedRecentCommand it) {
          return it.getOption().toLowerCase().startsWith(commandToCursor);
        }
      }).select(new ISelector<CachedRecentCommand, CachedRecentCommand>() {
        public CachedRecentCommand select(CachedRecentCommand it) {
          // Works on a copy so the per-call completion bounds are not written into the shared
          // cached entries. The completion end covers the whole command, so the suggestion
          // replaces all of it, while matching stops at the cursor.
          CachedRecentCommand cachedCommand = new CachedRecentCommand(it);
          cachedCommand.setCompletionEnd(command.length());
          cachedCommand.setMatchingEnd(cursorPos);
          cachedCommand.setSuffix(" ");
          cachedCommand.setGroup(RecentCommandsCache.SEPARATOR.getDescription());
          return cachedCommand;
        }
      }));
      // The separator header is added only when something matched, so no match yields an empty
      // result.
      if (ListSequence.fromList(res).isNotEmpty()) {
        ListSequence.fromList(res).insertElement(0, SEPARATOR);
      }
      return res;
    } finally {
      lock.unlock();
    }
  }

  public void commandExecuted(Entity user, String command, String comment, Iterable<Entity> groups, Iterable<Entity> users) {
    // Null or blank commands are neither saved nor cause a reload.
    command = (command == null ? null : command.trim());
    if (command != null && command.length() != 0) {
      RecentCommandImpl.commandExecuted(user, command, comment, groups, users);
      ReentrantReadWriteLock.WriteLock lock = this.lock.writeLock();
      try {
        lock.lock();
        // Rebuilds the list from the store after saving, so the cache follows the stored order.
        this.commands.clear();
        init(user);
      } finally {
        lock.unlock();
      }
    }
  }

  public static RecentCommandsCache get(Entity user) {
    // Returns null outside request processing, so callers must handle a null cache.
    if (!BaseApplication.isInsideRequestProcessing()) {
      return null;
    }
    // Creates the cache on first access in each session and keeps it in the session field
    // "recentCommandsCache".
    if (((RecentCommandsCache) BaseApplication.getSessionField("recentCommandsCache", true)) == null) {
      synchronized (BaseApplication.getRequest().getSession()) {
        BaseApplication.setSessionField("recentCommandsCache", new RecentCommandsCache(user), true);
      }
    }
    return (RecentCommandsCache) BaseApplication.getSessionField("recentCommandsCache", true);
  }

  @Deprecated
  public static RecentCommandsCache getForTesting(Entity user) {
    // Loading runs with the user set as a temporary server principal, and the finally block unsets
    // it even if loading throws.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      return new RecentCommandsCache(user);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }
}
