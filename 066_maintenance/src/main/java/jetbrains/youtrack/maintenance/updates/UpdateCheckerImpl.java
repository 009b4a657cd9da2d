/*
 * Checks for a newer release build of the application and keeps the latest outcome for readers and
 * listeners. checkForUpdate hands a job to the injected job container under the configured job
 * name. That job builds a parameter map of license, system, locale and instance details, asks the
 * update REST client for a newer build and turns the answer, or any exception, into a result.
 * setRecentResult stores the result under the write lock and then notifies listeners under the
 * read lock. The job container, product code, job name and REST client come from setters and need
 * to be set before checkForUpdate or isChecking runs.
 */
package jetbrains.youtrack.maintenance.updates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.misc.UpdateCheckResult;
import jetbrains.youtrack.api.misc.UpdateChecker;

import webr.framework.controller.CentralManager;

public class UpdateCheckerImpl implements UpdateChecker {

  private UserActionJobContainer jobContainer;
  private final String applicationBuild;
  /**
   * Starts as notAvailable and changes only through setRecentResult.
   */
  private UpdateCheckResult recentResult;
  /**
   * One lock guards both the stored result and the listener list.
   */
  private ReadWriteLock resultLock;
  private List<_FunctionTypes._void_P1_E0<? super UpdateCheckResult>> listeners;
  private String myProductCode;
  private String myJobName;
  private UpdateRest myUpdateRest;

  public UpdateCheckerImpl(final String applicationBuild) {
    this.applicationBuild = applicationBuild;
    this.resultLock = new ReentrantReadWriteLock();
    this.recentResult = UpdateCheckResult.notAvailable();
    this.listeners = ListSequence.fromList(new ArrayList<_FunctionTypes._void_P1_E0<? super UpdateCheckResult>>());
  }

  /**
   * Checking is off on hosted instances, or when the parameter is exactly "true". Any other value,
   * or none, leaves it on.
   */
  public boolean isUpdateCheckRequired() {
    return !(ConfigurationUtil.isYoutrackHosted()) && !("true".equals(ConfigurationParameter.getParameter("jetbrains.youtrack.disableCheckForUpdate")));
  }

  public void checkForUpdate() {
    // isChecking looks up the same job name, so a job that is queued or running reports as
    // checking.
    jobContainer.getOrCreateJob(new Runnable() {
      public void run() {
        UpdateCheckResult result;
        try {
          Channel channel = getUpdateRest().getNewerBuild(getProductCode(), ChannelStatus.RELEASE, applicationBuild, createParams());
          // A null channel means the server knows no newer release build than applicationBuild.
          if (channel != null) {
            result = UpdateCheckResult.available(channel.getBuild().getMessage(), channel.getBuild().getDate(), channel.getUrl());
          } else {
            result = UpdateCheckResult.nothingFoundToUpdate();
          }
        } catch (Exception e) {
          result = UpdateCheckResult.fail(e);
        }
        setRecentResult(result);
      }
    }, getJobName());
  }

  private Map<String, String> createParams() {
    final Map<String, String> params = MapSequence.fromMap(new LinkedHashMap<String, String>());
    // The int marker widens to long. A user count equal to Integer.MAX_VALUE is treated as
    // undefined and left out.
    addParameter(params, "u", CharismaLicenseChecker.getUserCount(), Integer.MAX_VALUE);
    addParameter(params, "i", CharismaLicenseChecker.getIssueCount(), Long.MAX_VALUE);
    addParameter(params, "exp", CharismaLicenseChecker.getLicenseExpirationTime(), Long.MAX_VALUE);
    // without a licence there is no end of free updates to tell
    Long freeUpdateEnd = CharismaLicenseChecker.getLicenseFreeUpdateEnd();
    if (freeUpdateEnd != null) {
      addParameter(params, "upd", freeUpdateEnd, Long.MAX_VALUE);
    }
    // Missing system properties are sent as "UNKNOWN", so these keys are always present.
    MapSequence.fromMap(params).put("os", System.getProperty("os.name", "UNKNOWN"));
    MapSequence.fromMap(params).put("inst", System.getProperty("jetbrains.youtrack.installation-type", "UNKNOWN"));
    MapSequence.fromMap(params).put("v", ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
    MapSequence.fromMap(params).put("b", applicationBuild);
    MapSequence.fromMap(params).put("lang", ((Localizer) ServiceLocator.getBean("localizer")).getLocale().toString());
    // The uuid is read from the application metadata entity inside a transaction. The callback
    // writes into the same final map.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        MapSequence.fromMap(params).put("uuid", PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "uuid", String.class, null));
      }
    });
    return params;
  }

  /**
   * For example, a value of 5 with the marker Long.MAX_VALUE puts "5" under the key. A value equal
   * to the marker adds no key.
   */
  private void addParameter(Map<String, String> params, String key, long value, long undefinedValue) {
    if (value != undefinedValue) {
      MapSequence.fromMap(params).put(key, String.valueOf(value));
    }
  }

  public boolean isChecking() {
    return jobContainer.hasGlobalJob(getJobName());
  }

  public void setJobContainer(UserActionJobContainer jobContainer) {
    this.jobContainer = jobContainer;
  }

  public UpdateCheckResult getRecentResult() {
    Lock r = resultLock.readLock();
    r.lock();
    try {
      return recentResult;
    } finally {
      r.unlock();
    }
  }

  public void setRecentResult(UpdateCheckResult recentResult) {
    Lock w = resultLock.writeLock();
    w.lock();
    try {
      this.recentResult = recentResult;
    } finally {
      w.unlock();
    }
    // Listeners get the value passed in here, not a fresh read. fire holds the read lock, so a
    // listener must not call setRecentResult, addListener or removeListener, because the write
    // lock cannot be taken while that read lock is held.
    fire(recentResult);
  }

  public void addListener(_FunctionTypes._void_P1_E0<? super UpdateCheckResult> listener) {
    Lock w = resultLock.writeLock();
    w.lock();
    try {
      // No duplicate check is made: a listener added twice is invoked twice per result.
      ListSequence.fromList(listeners).addElement(listener);
    } finally {
      w.unlock();
    }
  }

  public void removeListener(_FunctionTypes._void_P1_E0<? super UpdateCheckResult> listener) {
    Lock w = resultLock.writeLock();
    w.lock();
    try {
      ListSequence.fromList(listeners).removeElement(listener);
    } finally {
      w.unlock();
    }
  }

  protected void fire(final UpdateCheckResult result) {
    Lock r = resultLock.readLock();
    r.lock();
    try {
      ListSequence.fromList(listeners).visitAll(new IVisitor<_FunctionTypes._void_P1_E0<? super UpdateCheckResult>>() {
        public void visit(_FunctionTypes._void_P1_E0<? super UpdateCheckResult> it) {
          it.invoke(result);
        }
      });
    } finally {
      r.unlock();
    }
  }

  public String getProductCode() {
    return myProductCode;
  }

  public void setProductCode(String value) {
    myProductCode = value;
  }

  /**
   * The job name both labels the job and is what isChecking queries.
   */
  public String getJobName() {
    return myJobName;
  }

  public void setJobName(String value) {
    myJobName = value;
  }

  /**
   * The job calls this client, and any failure it raises ends as a fail result.
   */
  public UpdateRest getUpdateRest() {
    return myUpdateRest;
  }

  public void setUpdateRest(UpdateRest value) {
    myUpdateRest = value;
  }
}
