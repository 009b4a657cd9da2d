package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.integration.misc.ProgressStateHolder;
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor;

import kotlinx.dnq.XdModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;

/**
 * The base of the processors that bring the changes of one project of an integrated server into
 * one project of the tracker. A change is stored for every issue of the project whose id its
 * comment mentions (as a VcsChange), and a line "#ISSUE-ID command" of the comment applies the
 * command to that issue as the change's user. A processor starts in taxidermy mode: its first run
 * only stores the history, without applying commands.
 */
public abstract class ChangesProcessorImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ChangesProcessor";
  protected static Log log = LogFactory.getLog(ChangesProcessorImpl.class);

  /**
   * Creates the processor entity and lets its entity class set the values of a new processor.
   */
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    ((XdVcsChangeProcessor) XdModel.INSTANCE.toXd(entity)).constructor();
    return entity;
  }

  /**
   * May the user see the changes this processor brings?
   */
  public abstract boolean isAccessible(Entity user, Entity changesProcessor);

  /**
   * The link to the change on the integrated server.
   */
  public abstract String getChangeHref(CommonChangeDTO changeDTO, Entity changesProcessor);

  public CommonChangeDTO toDto(Entity change, Entity changesProcessor) {
    return new CommonChangeDTO(change);
  }

  public boolean isEnabled(Entity changesProcessor) {
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(changesProcessor, "enabled", Boolean.class, null));
  }

  /**
   * Stores the changes the provider reads for the processor, flushing after each one, and leaves
   * taxidermy mode after a complete run.
   */
  public void process(_FunctionTypes._return_P1_E0<? extends Iterable<CommonChangeDTO>, ? super Entity> changesProvider, Entity changesProcessor) {
    if (!(isEnabled(changesProcessor))) {
      return;
    }
    boolean taxidermy = Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(changesProcessor, "taxidermy", Boolean.class, null));
    getProgressStateHolder().clear(changesProcessor);
    int count = 0;
    try {
      for (CommonChangeDTO change : changesProvider.invoke(changesProcessor)) {
        setProgressMessage("Processing change " + change.id, changesProcessor);
        processChange(change, taxidermy, changesProcessor);
        DnqUtils.getCurrentTransientSession().flush();
        count++;
      }
      if (taxidermy) {
        PrimitiveAssociationSemantics.set(changesProcessor, "taxidermy", false, Boolean.class);
      }
      logInfo("Processed " + count + " change(s)" + (taxidermy ? " without applying commands (taxidermy)" : ""), changesProcessor);
    } finally {
      setProgressMessage(null, changesProcessor);
    }
  }

  private void processChange(CommonChangeDTO change, boolean taxidermy, Entity changesProcessor) {
    Entity project = AssociationSemantics.getToOne(changesProcessor, "project");
    String comment = (change.comment == null ? "" : change.comment);
    for (String issueId : mentionedIssueIds(comment, project)) {
      Entity issue = IssueImpl.fromId(issueId);
      if (issue == null || !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), project))) {
        continue;
      }
      Entity stored = QueryOperations.getFirst(QueryOperations.query(null, "VcsChange", new And(new LinkEqual("issue", issue), new PropertyEqual("version", change.version))));
      if (stored != null) {
        // The same change brought again (e.g. by another processor) is stored once.
        if (!(QueryOperations.contains(AssociationSemantics.getToMany(stored, "processors"), changesProcessor))) {
          DirectedAssociationSemantics.createToMany(stored, "processors", changesProcessor);
        }
        continue;
      }
      Entity vcsChange = DnqUtils.getCurrentTransientSession().newEntity("VcsChange");
      change.issue = issue;
      change.saveTo(vcsChange);
      DirectedAssociationSemantics.setToOne(vcsChange, "issue", issue);
      logInfo("Change " + change.id + " added to issue " + issueId, changesProcessor);
      if (!(taxidermy)) {
        applyCommands(change, issue, issueId, comment, changesProcessor);
      }
    }
  }

  /**
   * The ids "SHORTNAME-number" of the project that the text mentions, in order, each once.
   */
  public static Set<String> mentionedIssueIds(String text, Entity project) {
    Set<String> ids = new LinkedHashSet<String>();
    String shortName = (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    if (shortName == null) {
      return ids;
    }
    Matcher m = Pattern.compile("(?<![\\w-])(" + Pattern.quote(shortName) + "-\\d+)(?!\\w)", Pattern.CASE_INSENSITIVE).matcher(text);
    while (m.find()) {
      ids.add(m.group(1).toUpperCase());
    }
    return ids;
  }

  private void applyCommands(CommonChangeDTO change, Entity issue, String issueId, String comment, Entity changesProcessor) {
    Matcher m = Pattern.compile("^\\s*#" + Pattern.quote(issueId) + "[ \\t]+(\\S.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(comment);
    while (m.find()) {
      String command = m.group(1).trim();
      if (change.user == null) {
        logInfo("Command '" + command + "' for " + issueId + " of change " + change.id + " not applied: the change has no user", changesProcessor);
        continue;
      }
      PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
      try {
        principalManager.setTemporaryServerPrincipal(change.user);
        ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, issue);
        commandList.execute(false);
        if (commandList.hasErrors()) {
          logError("Command '" + command + "' for " + issueId + " of change " + change.id + " has errors", changesProcessor);
          // The author hears of it unless turned off in the profile.
          Entity profile = AssociationSemantics.getToOne(change.user, "profile");
          if (profile == null || VcsMethods.isCCCNotificationsEnabled(profile)) {
            String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VcsChange.Command_{0}_of_change_{1}_failed_for_issue_{2}", command, change.id, issueId);
            VcsChangeImpl.notifyUser(change.user, HtmlStringUtil.html(message), message);
          }
        } else {
          logInfo("Command '" + command + "' applied to " + issueId, changesProcessor);
        }
      } catch (Exception e) {
        logException(e, "Failed to apply command '" + command + "' to " + issueId, false, false, changesProcessor);
      } finally {
        principalManager.unsetTemporaryServerPrincipal();
      }
    }
  }

  public void setProgressMessage(String message, Entity changesProcessor) {
    getProgressStateHolder().setProgressMessage(changesProcessor, message);
  }

  public void logInfo(String message, Entity changesProcessor) {
    if (log.isInfoEnabled()) {
      log.info(getLogPrefix(changesProcessor) + message);
    }
  }

  /**
   * Logs the error and shows it as the processor's state.
   */
  public void logError(String message, Entity changesProcessor) {
    if (log.isErrorEnabled()) {
      log.error(getLogPrefix(changesProcessor) + message);
    }
    getProgressStateHolder().setStateMessage(changesProcessor, message);
  }

  /**
   * Logs the failure with its stack trace. With setState the message becomes the processor's
   * state; with rethrow the exception is thrown on after logging.
   */
  public void logException(Exception e, String message, boolean setState, boolean rethrow, Entity changesProcessor) {
    if (log.isErrorEnabled()) {
      log.error(getLogPrefix(changesProcessor) + message, e);
    }
    if (setState) {
      getProgressStateHolder().setStateMessage(changesProcessor, message + ": " + e.getMessage());
    }
    if (rethrow) {
      throw (e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(message, e));
    }
  }

  protected String getLogPrefix(Entity changesProcessor) {
    return "[" + changesProcessor.getType() + " " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(changesProcessor, "project"), "shortName", String.class, null) + "]: ";
  }

  protected static ProgressStateHolder getProgressStateHolder() {
    return (ProgressStateHolder) ServiceLocator.getBean("progressStateHolder");
  }
}
