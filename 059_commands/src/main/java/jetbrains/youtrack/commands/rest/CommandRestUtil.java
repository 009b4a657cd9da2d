/*
 * Holds helpers shared by the command REST endpoints: one turns a compact issue id list into issue
 * entities, and another runs a command, optionally as another user. toIssues splits the id string
 * through toLongs, which undoes base-64 digits (via stringToLong and decodeChar) and delta
 * encoding. toIssue then fetches each id from the thread's transient session as an Issue.
 * applyCommandRunAs checks UPDATE_PROJECT on the issue's project before it swaps the server
 * principal, and it unsets the principal in a finally block.
 */
package jetbrains.youtrack.commands.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.core.security.Permission;

public class CommandRestUtil {

  private CommandRestUtil() {
  }

  /**
   * A null or empty string yields an empty Issue query. The Issue type id is looked up once,
   * outside the selector, and reused for every id. The mapped results are collected into a list
   * sequence.
   */
  public static Iterable<Entity> toIssues(String issueIds) {
    if (issueIds == null || issueIds.length() == 0) {
      return QueryOperations.empty("Issue");
    }
    final int issueTypeId = ((PersistentEntityStoreImpl) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"))).getEntityTypeId("Issue", false);
    return Sequence.fromIterable(toLongs(issueIds)).select(new ISelector<Long, Entity>() {
      public Entity select(Long l) {
        return toIssue(issueTypeId, l);
      }
    }).toListSequence();
  }

  /**
   * Executes a command on behalf of user defined by the runAs argument. If runAs is null or
   * empty then temporal server principal is not set.
   */
  public static void applyCommandRunAs(Entity issue, String runAs, String command, String comment, String group, boolean disableNotifications) {
    // Without runAs, the command runs as the caller with no permission check here. With runAs, the
    // caller needs UPDATE_PROJECT on the issue's project, or the call fails with
    // ForbiddenException.
    if (runAs != null && runAs.length() > 0) {
      if (!((UserImpl) (Object) DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.UPDATE_PROJECT, AssociationSemantics.<Entity>getToOne(issue, "project"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.UPDATE_PROJECT));
      } else {
        Entity asUser = UserImpl.findUser(runAs);
        // An unknown user name stops the call here, before the principal is changed.
        ResponseUtil.assertExist("No such user", asUser, "User", true);
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
          ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      }
    } else {
      ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
    }
  }

  // decodes '-'-separated, base-64, delta-encoded issue ids
  public static Iterable<Long> toLongs(String issueIds) {
    // prev carries the last decoded absolute id between selector calls, so each token is added to
    // the one before it. For "A-1", token A gives 10 and token 1 gives 10+1=11. The sequence must
    // therefore be read once and in order, as toIssues does.
    final Wrappers._long prev = new Wrappers._long(0);
    return Sequence.fromIterable(Sequence.fromArray(issueIds.split("-"))).select(new ISelector<String, Long>() {
      public Long select(String s) {
        return (prev.value = stringToLong(s, prev.value));
      }
    });
  }

  /**
   * Reads s as a base-64 number, last character least significant, and adds prev to undo the
   * delta. For "1A" with prev 0: 'A' gives 10*1, '1' gives 1*64, and the result is 74.
   */
  static long stringToLong(String s, long prev) {
    long res = 0;
    long pow = 1;
    for (int i = 0; i < s.length(); i++, pow *= 64) {
      res += CommandRestUtil.decodeChar(s.charAt(s.length() - 1 - i)) * pow;
    }
    return res + prev;
  }

  /**
   * Maps '0'-'9' to 0-9, 'A'-'Z' to 10-35 and 'a'-'z' to 36-61 by plain character arithmetic,
   * without validating the input.
   */
  static int decodeChar(char b) {
    return (b <= '9') ? (b - '0') : (b <= 'Z') ? (b - 'A' + 10) : (b - 'a' + 36);
  }

  /**
   * Combines the Issue type id with the decoded local id into a persistent id. The entity is read
   * through the current thread's session and cast to Issue.
   */
  static Entity toIssue(int issueTypeId, long issueId) {
    EntityId id = new PersistentEntityId(issueTypeId, issueId);
    return DnqUtils.<Entity>cast(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity(id), "Issue");
  }

}
