/*
 * Drives a Jira import through two sandboxed scripts found by full name: one tests the connection
 * and one runs the import. testConnection reads the URL, login, password and optional SSL key name
 * from the settings entity given to setJis, resets the in-memory results and runs the test script
 * on an executor thread. That thread fills the volatile fields, which getConnectionStatus and
 * getConnectionMessage read from other threads. startImport runs the import script on the
 * executor, keeping its parameters and status on the import entity, and getProgressMessage reads
 * that stored status.
 */
package jetbrains.youtrack.jira.oldImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imports.persistent.ImportImpl;
import jetbrains.youtrack.imports.persistent.ImportScriptRunner;
import jetbrains.youtrack.imports.persistent.ImportStateImpl;
import jetbrains.youtrack.imports.persistent.ImportStatusImpl;
import jetbrains.youtrack.imports.sandbox.PersistentEvalParamsAdapter;
import jetbrains.youtrack.imports.sandbox.PersistentEvalStatusAdapter;
import jetbrains.youtrack.scripts.persistence.ScriptFullName;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.SimpleEvalStatus;
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams;

public class JiraRestApi implements JiraApi {
  private static final String WF_PACKAGE_NAME = "jetbrains/youtrack/imports/jira";
  private static ScriptFullName IMPORT_SCRIPT_FULL_NAME = new ScriptFullName(WF_PACKAGE_NAME, "import");
  private static ScriptFullName TEST_CONNECTION_SCRIPT_FULL_NAME = new ScriptFullName(WF_PACKAGE_NAME, "testConnection");
  /**
   * Set by doTestConnection on a timeout, an unsupported version or a non-null testResult; while
   * non-null it makes the status FAILED and replaces the script's message.
   */
  private volatile String connectionError;
  /**
   * Stays null until a test run finishes without failing, so getConnectionStatus treats null as
   * PENDING.
   */
  private volatile Iterable<ProjectInfo> projects;
  private volatile boolean hasAdmPerm;
  /**
   * Null until the first test; reset puts a fresh object here, and the script run writes its
   * outputs into it.
   */
  private volatile SimpleEvalStatus status;
  /**
   * Settings entity; also the key used to look up a pending clearing job in getConnectionStatus.
   */
  private Entity myJis;
  private Entity myJimp;

  /**
   * Binds to the import entity that jiraImportUtil returns, creating it if there is none.
   */
  public JiraRestApi() {
    setJimp(((JiraImportUtil) ServiceLocator.getBean("jiraImportUtil")).getOrCreateJiraImport());
  }

  public String getConnectionMessage() {
    if (connectionError != null) {
      return connectionError;
    }
    // Falls back to the script's connectionMessage output; null when no test has run or the script
    // gave none.
    return status != null && status.getOutput("connectionMessage") != null ? status.getOutput("connectionMessage").toString() : null;
  }

  public void cancelConnection() {
    ((ImportScriptRunner) ServiceLocator.getBean("importScriptRunner")).stop(getConnectionScript());
  }

  public String getProgressMessage() {
    Entity status = AssociationSemantics.getToOne(getJimp(), "status");
    // Stage and last issue id are read from the persisted import status, so they reflect the
    // latest state the import has stored.
    Comparable stage = ((ImportStatusImpl) (Object) DnqUtils.getPersistentClassInstance(status, "ImportStatus")).get("stage", status);
    Comparable lastIssueId = ((ImportStatusImpl) (Object) DnqUtils.getPersistentClassInstance(status, "ImportStatus")).get("lastImportedIssueId", status);
    // Passes three condition/text pairs: import failed with its error, stage present with its
    // text, and last id present with its text; all three texts are built even when their condition
    // is false.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraRestApi.{_0}{_1}{_2}", new Object[]{((ImportImpl) DnqUtils.getPersistentClassInstance(
        getJimp(), "Import")).isInState(ImportStateImpl.FAILED.get(), getJimp()), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
        "JiraRestApi.Import_failed_with_error_{0}", new Object[]{((ImportStatusImpl) (Object) DnqUtils.getPersistentClassInstance(status, "ImportStatus"))
            .get("errorMessage", status)}), stage != null, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
        "JiraRestApi.Current_import_stage_{0}", new Object[]{stage}), lastIssueId != null, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
        "JiraRestApi.Last_imported_issue_id_is_{0}", new Object[]{lastIssueId})});
  }

  public Iterable<ProjectInfo> getProjects() {
    return projects;
  }

  @Override
  public boolean hasAdminPermission() {
    return hasAdmPerm;
  }

  public void resetAll() {
    // A null status makes getConnectionStatus return UNKNOWN; the import entity is fetched again
    // so a newly created one is used.
    this.status = null;
    clear();
    setJimp(((JiraImportUtil) ServiceLocator.getBean("jiraImportUtil")).getOrCreateJiraImport());
  }

  private void reset() {
    // A new non-null status with null projects and no error gives PENDING until the test thread
    // finishes.
    this.status = new SimpleEvalStatus();
    clear();
  }

  private void clear() {
    this.connectionError = null;
    this.projects = null;
    this.hasAdmPerm = false;
  }

  public void testConnection() {
    // Prevents a second test run while one is still pending.
    if (getConnectionStatus() == ConnectionStatus.PENDING) {
      return;
    }
    // All three settings must be non-null and non-empty; otherwise the call returns with the
    // previous state untouched.
    if (!(isNotEmpty_9dx9fg_a0a0a0a8((String) PrimitiveAssociationSemantics.get(getJis(), "jiraUrl", String.class, null)) && isNotEmpty_9dx9fg_a0a0a0i(
        (String) PrimitiveAssociationSemantics.get(getJis(), "jiraLogin", String.class, null)) && isNotEmpty_9dx9fg_a0a0a8((String) PrimitiveAssociationSemantics.get(
        getJis(), "jiraPassword", String.class, null)))) {
      return;
    }
    // Reset runs before the task is queued so callers see PENDING right away.
    reset();
    ((Executor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        doTestConnection();
      }
    });
  }

  private void doTestConnection() {
    // Holder that carries the map out of the transaction closure.
    final Wrappers._T<Map<String, String>> params = new Wrappers._T();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // sslKeyName is null when no SSL key is linked to the settings.
        params.value = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), "url", "login", "password", "sslKeyName").withValues(
            (String) PrimitiveAssociationSemantics.get(getJis(), "jiraUrl", String.class, null), (String) PrimitiveAssociationSemantics.get(getJis(),
                "jiraLogin", String.class, null), (String) PrimitiveAssociationSemantics.get(getJis(), "jiraPassword", String.class, null), !EntityOperations.equals(
                AssociationSemantics.getToOne(getJis(), "sslKey"), null) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getJis(),
                "sslKey"), "name", String.class, null) : null);
      }
    });
    // The script runs in a session of its own, after the one the settings are read in.
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ImportScriptRunner) ServiceLocator.getBean("importScriptRunner")).run(getConnectionScript(), new SimpleEvalParams((Map) params.value), status);
      }
    });
    // A failure without timedOut leaves connectionError null, so getConnectionStatus reports
    // CANCELLED; a timeout sets the error and gives FAILED.
    if (status.isFailed()) {
      if (status.getOutput("timedOut") != null) {
        connectionError = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraRestApi.Connection_timed_out", new Object[0]);
      }
      return;
    }
    // Only an output equal to Boolean.TRUE passes, so a missing version5plus output also yields
    // the version error.
    if (!Boolean.TRUE.equals(status.getOutput("version5plus"))) {
      connectionError = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
          "JiraRestApi.Incompatible_Jira_version_only_Jira_5_is_allowed", new Object[0]);
      return;
    }
    // A non-null testResult becomes the error, yet projects are still filled below;
    // getConnectionStatus then reports FAILED because the error is checked first.
    connectionError = status.getOutput("testResult") == null ? null : status.getOutput("testResult").toString();
    // The output is cast directly, so any non-Boolean value throws ClassCastException.
    hasAdmPerm = status.getOutput("hasAdminPermission") == null ? false : ((Boolean) status.getOutput("hasAdminPermission"));
    Object projects = status.getOutput("projects");
    if (projects != null) {
      // Each project is a map with key, name and a $permissions map whose entries become
      // ProjectPermissionInfo objects.
      this.projects = ListSequence.fromList((List) projects).select(new ISelector<Object, Map<String, Object>>() {
        public Map<String, Object> select(Object it) {
          return (Map) it;
        }
      }).select(new ISelector<Map<String, Object>, ProjectInfo>() {
        public ProjectInfo select(Map<String, Object> project) {
          return new ProjectInfo((String) MapSequence.fromMap(project).get("key"), (String) MapSequence.fromMap(project).get("name"),
              MapSequence.fromMap((Map) MapSequence.fromMap(project).get("$permissions")).select(new ISelector<IMapping<String, Boolean>, ProjectPermissionInfo>() {
                public ProjectPermissionInfo select(IMapping<String, Boolean> it) {
                  return new ProjectPermissionInfo(it.key(), it.value());
                }
              }));
        }
      });
    } else {
      // An empty list rather than null moves the status from PENDING to OK.
      this.projects = Sequence.fromIterable(Collections.<ProjectInfo>emptyList());
    }
  }

  /**
   * Stops the run by script entity, as cancelConnection does for the test script.
   */
  public void stopImport() {
    ((ImportScriptRunner) ServiceLocator.getBean("importScriptRunner")).stop(getImportScript());
  }

  public boolean isRest() {
    return true;
  }

  public void startImport() {
    ((Executor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        // The import has a session of its own, which the script flushes as it goes.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Loads the import entity by id into this thread's session; the params and status
            // adapters work on that copy.
            Entity jimp = DnqUtils.getCurrentTransientSession().getEntity(getJimp().getId());
            PersistentEvalParamsAdapter params = new PersistentEvalParamsAdapter(AssociationSemantics.getToOne(jimp, "params"));
            // Bulk size comes from a system property, defaulting to "50", and is stored as a
            // string among the persisted params.
            params.put("issuesBulkSize", System.getProperty("jetbrains.youtrack.import.issuesBulkSize", "50"));
            ((ImportScriptRunner) ServiceLocator.getBean("importScriptRunner")).run(getImportScript(), params, new PersistentEvalStatusAdapter(jimp,
                AssociationSemantics.getToOne(jimp, "status")));
          }
        });
      }
    });
  }

  private Entity getConnectionScript() {
    // Looked up again on every call rather than cached.
    return ScriptImpl.find(TEST_CONNECTION_SCRIPT_FULL_NAME);
  }

  private Entity getImportScript() {
    return ScriptImpl.find(IMPORT_SCRIPT_FULL_NAME);
  }

  /**
   * Checks run in a fixed order: a pending clearing job wins over everything, then no status means
   * UNKNOWN, an error means FAILED, a failed script means CANCELLED, and null projects mean
   * PENDING. For example, a timed-out run sets connectionError and reports FAILED, not CANCELLED.
   */
  public ConnectionStatus getConnectionStatus() {
    if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getNotFinishedJobForParams(new Entity[]{getJis()}) != null) {
      return ConnectionStatus.CLEARING;
    }
    if (status == null) {
      return ConnectionStatus.UNKNOWN;
    }
    if (connectionError != null) {
      return ConnectionStatus.FAILED;
    }
    if (status.isFailed()) {
      return ConnectionStatus.CANCELLED;
    }
    if (projects == null) {
      return ConnectionStatus.PENDING;
    }
    return ConnectionStatus.OK;
  }

  public Entity getJis() {
    return myJis;
  }

  public void setJis(Entity value) {
    myJis = value;
  }

  public Entity getJimp() {
    return myJimp;
  }

  public void setJimp(Entity value) {
    myJimp = value;
  }

  /**
   * Three identical null-or-empty checks, each used once in testConnection's settings check.
   */
  public static boolean isNotEmpty_9dx9fg_a0a0a0a8(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmpty_9dx9fg_a0a0a0i(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmpty_9dx9fg_a0a0a8(String value) {
    return value != null && value.length() > 0;
  }
}
