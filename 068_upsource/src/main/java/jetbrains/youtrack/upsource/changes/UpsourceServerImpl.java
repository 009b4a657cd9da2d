/*
 * Keeps Upsource code-review servers found through Hub in step with per-project change processors
 * and pulls their commits into change records. Discovery (`discover`/`discoverAsync` →
 * `doDiscover`) lists every Upsource service Hub reports, creates or updates a server entity per
 * home URL, and calls `sync` on each enabled server. `sync` turns the Hub project's resources for
 * that service into changes processors and hands new ones to `processAsync`, while
 * `doProcess`/`process` fetch commits per processor over REST. Most calls reach this class through
 * `DnqUtils.getPersistentClassInstance` rather than `this`, so `run()` must have registered the
 * instance first. REST clients are shared per entity through `restClientCache`, and the
 * `upsourceAux` bean keeps discovery from running twice at once.
 */
package jetbrains.youtrack.upsource.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISetSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.HubUuidResolver;
import jetbrains.youtrack.api.ring.RingAPI;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.api.ring.RingDataStore;
import jetbrains.youtrack.api.ring.RingServiceDiscovery;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.integration.misc.ExceptionOutputUtils;
import jetbrains.youtrack.integration.misc.ProgressStateHolder;
import jetbrains.youtrack.integration.misc.RestClientCache;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;
import jetbrains.youtrack.upsource.dto.UpsourceChangeDTO;
import jetbrains.youtrack.upsource.rest.UpsourceChange;
import jetbrains.youtrack.upsource.rest.UpsourceRest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class UpsourceServerImpl extends VcsServerImpl {

  /**
   * Entity type name under which `run()` registers this instance and the static `constructor`
   * looks it up.
   */
  private static String __ENTITY_TYPE__ = "UpsourceServer";
  /**
   * Older permission key, returned by `getReadRevisionsPermissionId` only when the service lacks
   * `READ_CODE_PROJECT_PERMISSION`.
   */
  public static final String REVIEW_PROJECT_PERMISSION_OBSOLETE = "jetbrains.upsource.permission.project.edit";
  public static final String READ_CODE_PROJECT_PERMISSION = "jetbrains.upsource.project.code.read";
  /**
   * Passed as both timeout arguments when a REST client is built in `getRest`.
   */
  public static final int TIMEOUT = 60;
  // system property switch for disabling Upsource integration
  public static final boolean DISABLE_UPSOURCE_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableUpsourceIntegration");
  protected static Log log = LogFactory.getLog(UpsourceServerImpl.class);

  /**
   * Registers this object as the persistent-class instance for "UpsourceServer"; every
   * `getPersistentClassInstance(..., "UpsourceServer")` call in this class depends on it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * New servers start enabled, so discovery syncs a freshly created server in the same pass.
   */
  protected Entity _constructor(String url, String serviceId, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "url", url, String.class);
    PrimitiveAssociationSemantics.set(entity, "serviceId", serviceId, String.class);
    PrimitiveAssociationSemantics.set(entity, "enabled", true, Boolean.class);
    return entity;

  }

  /**
   * Tries each processor's Hub resource key in turn and returns the first commit found for
   * `version`, with its author resolved. Returns null when `processors` is empty or none of them
   * knows the revision.
   */
  public CommonChangeDTO getChange(Iterable<Entity> processors, String version, Entity entity) {
    UpsourceRest rest = (((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(entity, "UpsourceServer")).getRest(entity));
    for (Entity processor : processors) {
      Entity cp = DnqUtils.cast(processor, "UpsourceChangesProcessor");
      UpsourceChange commit = rest.getCommit(PrimitiveAssociationSemantics.<String>get(cp, "upsourceHubResourceKey", String.class, null), version);
      if (commit != null) {
        Tuples._2<Entity, Entity> u = (((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(entity, "UpsourceServer")).resolveUser(commit.authorId, entity));
        return new UpsourceChangeDTO(null, u._0(), u._1(), commit, cp);
      }
    }
    return null;
  }

  /**
   * `userId` must be non-null. Ids starting with "~" skip Hub and yield no user with the
   * UPSOURCE_NO_USER reason. Otherwise the returned pair is (Hub user, null), or (null,
   * HUB_NULL_USER) when Hub finds nobody. Any exception is logged and yields (null,
   * HUB_ERROR_FORCE_SYNC).
   */
  public Tuples._2<Entity, Entity> resolveUser(String userId, final Entity entity) {
    if (userId.startsWith("~")) {
      return MultiTuple.<Entity, Entity>from(DnqUtils.<Entity>cast(null, "User"), NoUserReasonImpl.UPSOURCE_NO_USER.get());
    }
    try {
      Entity resolvedUser = ServiceLocator.<HubUuidResolver>getBean("hubUuidResolver").resolveUser(userId);
      return MultiTuple.<Entity, Entity>from(resolvedUser, EntityOperations.equals(resolvedUser, null) ? NoUserReasonImpl.HUB_NULL_USER.get() : null);
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Error while forcedly syncing a user [" + userId + "]", e);
      }

    }
    return MultiTuple.<Entity, Entity>from(DnqUtils.<Entity>cast(null, "User"), NoUserReasonImpl.HUB_ERROR_FORCE_SYNC.get());
  }

  private UpsourceRest getRest(final Entity entity) {
    // The closure builds a client from the entity's url, sslKey and `TIMEOUT` whenever the cache
    // asks for one; the same entity therefore shares a client across calls.
    UpsourceRest r = ((UpsourceRest) (ServiceLocator.<RestClientCache>getBean("restClientCache").get(entity, new _FunctionTypes._return_P0_E0<UpsourceRest>() {
      public UpsourceRest invoke() {
        return new UpsourceRest(PrimitiveAssociationSemantics.<String>get(entity, "url", String.class, null), TIMEOUT, TIMEOUT, AssociationSemantics.<Entity>getToOne(entity, "sslKey"));
      }
    })));
    return r;
  }

  public String getProjectHref(String projectId, Entity entity) {
    // Plain concatenation: a url ending in "/up" with projectId "core" gives ".../up/core"; a url
    // already ending in "/" would produce a double slash.
    return PrimitiveAssociationSemantics.<String>get(entity, "url", String.class, null) + "/" + projectId;
  }

  /**
   * The connection test comes first. `ServerErrorException` is a subclass of
   * `WebApplicationException`, so it must be caught before it. Both HTTP exceptions are only
   * logged and processing still goes on; any other exception is logged and stops the whole run.
   */
  protected void doProcess(boolean async, final Iterable<Entity> cps, final Entity entity) {
    run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          (((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(entity, "UpsourceServer")).getRest(entity)).test();
        } catch (ServerErrorException e) {
          if (log.isErrorEnabled()) {
            log.error("Error when connecting to Upsource server " + PrimitiveAssociationSemantics.<String>get(entity, "url", String.class, null) + " : " + e.getMessage());
          }
        } catch (WebApplicationException e) {
          if (log.isErrorEnabled()) {
            log.error("Error when connecting to Upsource server " + PrimitiveAssociationSemantics.<String>get(entity, "url", String.class, null) + " : " + e.getMessage());
          }
        } catch (Exception e) {
          if (log.isErrorEnabled()) {
            log.error("Error when connecting to Upsource server " + PrimitiveAssociationSemantics.<String>get(entity, "url", String.class, null), e);
          }
          return;
        }
        // Each processor runs in its own try block and the session is flushed after each one. This
        // way one failing project is logged and skipped while the others' progress is still
        // persisted.
        Sequence.fromIterable(cps).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            try {
              ((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(entity, "UpsourceServer")).process(it, entity);
              DnqUtils.getCurrentTransientSession().flush();
            } catch (WebApplicationException e) {
              if (log.isErrorEnabled()) {
                log.error("Communication error while processing Upsource integration for project [" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "project"), "name", String.class, IssueFolderImpl.getNullName()) + "] with " + e.getMessage());
              }
            } catch (Throwable e) {
              if (log.isErrorEnabled()) {
                log.error("Error while processing Upsource integration for project [" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "project"), "name", String.class, IssueFolderImpl.getNullName()) + "]", e);
              }
            }
          }
        });
      }
    }, async);
  }

  /**
   * `hsh` starts from the processor's stored "hash" and is held in a wrapper so the closure can
   * advance it between invocations.
   */
  private void process(Entity it, final Entity entity) {
    final Wrappers._T<String> hsh = new Wrappers._T<String>(PrimitiveAssociationSemantics.<String>get(DnqUtils.<Entity>cast(it, "UpsourceChangesProcessor"), "hash", String.class, null));
    _FunctionTypes._return_P1_E0<? extends Iterable<CommonChangeDTO>, ? super Entity> changesProvider = new _FunctionTypes._return_P1_E0<IListSequence<CommonChangeDTO>, Entity>() {
      public IListSequence<CommonChangeDTO> invoke(final Entity cp) {
        Entity p = DnqUtils.<Entity>cast(cp, "UpsourceChangesProcessor");
        // The hash written here is the one about to be used for fetching, not the one returned.
        // After a fetch that moves from h1 to h2, the entity holds h1 until the next invocation
        // writes h2.
        PrimitiveAssociationSemantics.set(p, "hash", hsh.value, String.class);
        // Requests changes since `hsh` for this processor's resource key, passing the project
        // short name plus a dash (short name ABC gives "ABC-") as the only element.
        Tuples._2<Iterable<UpsourceChange>, String> callResult = (((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(entity, "UpsourceServer")).getRest(entity)).getChanges(PrimitiveAssociationSemantics.<String>get(p, "upsourceHubResourceKey", String.class, null), hsh.value, Sequence.singleton(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(p, "project"), "shortName", String.class, null) + "-"));
        // The second tuple element is the next position; it becomes the cursor for the following
        // invocation.
        hsh.value = callResult._1();
        // `toListSequence` builds the list right away, so every author is resolved through Hub
        // within this call rather than lazily by the consumer.
        return Sequence.fromIterable((callResult._0())).select(new ISelector<UpsourceChange, CommonChangeDTO>() {
          public CommonChangeDTO select(UpsourceChange uc) {
            Tuples._2<Entity, Entity> u = (((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(entity, "UpsourceServer")).resolveUser(uc.authorId, entity));
            return new UpsourceChangeDTO(null, u._0(), u._1(), uc, cp);
          }
        }).toListSequence();
      }
    };

    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).process(changesProvider, it);
  }

  /**
   * A url or sslKey change reports true.
   */
  public boolean shouldResetClient(Entity entity) {
    // `entity` must be a `TransientEntity`, or the cast throws.
    return EntityOperations.hasChanges((TransientEntity) entity, "url") || EntityOperations.hasChanges((TransientEntity) entity, "sslKey");
  }

  /**
   * Walks all projects, skipping those without a Hub id or whose Hub project is missing. Each of
   * the project's resources owned by `service` is matched to a processor keyed by project and
   * resource key, and its resource id, server and name are refreshed. Processors created here are
   * collected for a first processing run.
   */
  public void sync(Service service, final Entity entity) {
    ISetSequence<Entity> sequence = SetSequence.fromSet(new HashSet<Entity>());
    for (Entity project : QueryOperations.<Entity>queryGetAll("Project")) {
      String projectRingId = getProjectRingId(project);
      if (projectRingId == null) {
        continue;
      }
      final ISetSequence<Entity> cps = SetSequence.fromSet(new HashSet<Entity>());
      Project ringProject = ServiceLocator.<RingAPI>getBean("ringApi").getProjectDAO().get(projectRingId);
      if (ringProject == null) {
        if (log.isWarnEnabled()) {
          log.warn("No Hub project found for id " + projectRingId);
        }
        continue;
      }
      for (Resource r : ringProject.getResources()) {
        // Only resources of this very Hub service count; a project can also hold resources of
        // other services.
        if (r.getService().getId().equals(service.getId())) {
          Entity cp = UpsourceChangesProcessorImpl.findOrCreate(project, r.getKey(), new String[]{"project", "upsourceHubResourceKey"});
          PrimitiveAssociationSemantics.set(cp, "upsourceHubResourceId", r.getId(), String.class);
          DirectedAssociationSemantics.setToOne(cp, "server", entity);
          PrimitiveAssociationSemantics.set(cp, "upsourceProjectName", r.getName(), String.class);
          // The new-entity check follows the shared updates, so only first-time processors get
          // enabled and taxidermy set and are queued for processing.
          if (EntityOperations.isNew(cp)) {
            PrimitiveAssociationSemantics.set(cp, "enabled", true, Boolean.class);
            PrimitiveAssociationSemantics.set(cp, "taxidermy", true, Boolean.class);
            SetSequence.fromSet(((Set) sequence)).addElement(cp);
          }
          SetSequence.fromSet(((Set) cps)).addElement(cp);
        }
      }
      // getting here all CPs which aren't new, are associated with this server and not associated with any resource of a particular project
      Sequence.fromIterable((QueryOperations.query(null, "UpsourceChangesProcessor", new And(new LinkEqual("server", entity), new LinkEqual("project", project))))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // Only enabled processors of this server and project that matched no current resource
          // are flagged orphan and given a localized status message.
          if (!(QueryOperations.contains(((Set) cps), it)) && (((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).isEnabled(it))) {
            PrimitiveAssociationSemantics.set(it, "orphan", true, Boolean.class);
            ((ProgressStateHolder) (ServiceLocator.<ProgressStateHolder>getBean("progressStateHolder"))).setStateMessage(it, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("UpsourceServer.No_corresponding_Upsource_project_found"));
          }
        }
      });
    }
    // Flushes before `processAsync` so the processors created above are stored before any
    // background processing starts.
    DnqUtils.getCurrentTransientSession().flush();
    processAsync(((Iterable<Entity>) (sequence)), entity);
  }

  @Nullable
  public String getReadRevisionsPermissionId(final Entity entity) {
    // Without active Hub integration there is no permission to look up.
    if (!(ServiceLocator.<RingConfig>getBean("ringConfig").isEnabled())) {
      return null;
    }
    Service service = ServiceLocator.<RingAPI>getBean("ringApi").getServiceDAO().get(PrimitiveAssociationSemantics.<String>get(entity, "serviceId", String.class, null));
    if (service == null) {
      return null;
    }
    String obsoletePermissionId = null;
    // The current key returns at once, wherever it appears. The obsolete key is only remembered,
    // so a service listing both gives the current id, and one listing only the obsolete key gives
    // that id. Null permissions or keys are skipped.
    for (Permission permission : Sequence.fromIterable(service.getPermissions())) {
      if (permission != null && permission.getKey() != null) {
        if (permission.getKey().equals(REVIEW_PROJECT_PERMISSION_OBSOLETE)) {
          obsoletePermissionId = permission.getId();
        }
        if (permission.getKey().equals(READ_CODE_PROJECT_PERMISSION)) {
          return permission.getId();
        }
      }
    }
    return obsoletePermissionId;
  }

  public boolean isEnabled(Entity entity) {
    // The system property overrides the stored flag: with it set, every server reports disabled.
    return !(DISABLE_UPSOURCE_INTEGRATION) && PrimitiveAssociationSemantics.<Boolean>get(entity, "enabled", Boolean.class, null);
  }

  public static Entity constructor(String url, String serviceId) {
    // Needs `run()` to have registered the instance under `__ENTITY_TYPE__` first.
    return ((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(url, serviceId, __ENTITY_TYPE__);
  }

  public static String getProjectRingId(Entity p) {
    // A null id from the data store is logged with the project name and passed on as null; `sync`
    // skips such projects.
    String id = ServiceLocator.<RingDataStore>getBean("ringDataStore").getProjectRingId(p);
    if (id == null) {
      if (log.isWarnEnabled()) {
        log.warn("No valid Hub id found for project " + PrimitiveAssociationSemantics.<String>get(p, "name", String.class, IssueFolderImpl.getNullName()));
      }
      return null;
    }
    return id;
  }


  /**
   * Runs discovery on the calling thread and returns the callback's message. That is null on
   * success and also when discovery is skipped (Hub inactive or already running), since the
   * callback is not invoked then; on failure it is a localized error text.
   */
  public static String discover() {
    final String[] res = new String[1];
    doDiscover(false, new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        res[0] = message;
      }
    });
    return res[0];
  }

  public static void discoverAsync(_FunctionTypes._void_P1_E0<? super String> callback) {
    doDiscover(true, callback);
  }

  /**
   * The Hub check and the discovery lock are tested inside the body, so with `async` true they run
   * on the executor thread, not the caller's.
   */
  private static void doDiscover(boolean async, final _FunctionTypes._void_P1_E0<? super String> callback) {
    run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!(ServiceLocator.<RingConfig>getBean("ringConfig").isEnabled())) {
          if (log.isWarnEnabled()) {
            log.warn("[Upsource integration] Hub integration is not active, skipping discovery");
          }
          return;
        }
        // A false result means another discovery holds the lock; this call returns without
        // touching the `finally` below, so it never releases that lock.
        if (!(ServiceLocator.<UpsourceAux>getBean("upsourceAux").startDiscovery())) {
          if (log.isInfoEnabled()) {
            log.info("[Upsource integration] Discovery already in progress");
          }
          return;
        }
        try {
          for (Service service : ServiceLocator.<RingServiceDiscovery>getBean("ringServiceDiscovery").allByType("Upsource")) {
            // Servers are matched by home URL. An existing match only has its `serviceId`
            // refreshed, which keeps it linked to the service if Hub re-registers it.
            Entity server = QueryOperations.getFirst(QueryOperations.query(null, "UpsourceServer", new PropertyEqual("url", service.getHomeUrl())));
            if (EntityOperations.equals(server, null)) {
              server = UpsourceServerImpl.constructor(service.getHomeUrl(), service.getId());
            } else {
              PrimitiveAssociationSemantics.set(server, "serviceId", service.getId(), String.class);
            }
            if ((((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(server, "UpsourceServer")).isEnabled(server))) {
              ((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(server, "UpsourceServer")).sync(service, server);
            }
          }
          // Success is reported only after every discovered server has been synced.
          callback.invoke(null);
        } catch (Exception e) {
          if (log.isErrorEnabled()) {
            log.error("Something went wrong when discovering Upsource servers and projects", e);
          }
          callback.invoke(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("UpsourceServer.Something_went_wrong_when_discovering_Upsource_servers_and_projects_{0}", ExceptionOutputUtils.createLocalizationObject(e).getLocalizedMessage()));
        } finally {
          // Runs after a successful start even if syncing threw, so the lock is always released. A
          // false result is logged as a sign that discovery was started more than once.
          if (!(ServiceLocator.<UpsourceAux>getBean("upsourceAux").endDiscovery()) && log.isErrorEnabled()) {
            log.error("[Upsource integration] Something went wrong. Discovery fired several times");
          }
        }
      }
    }, async);
  }

  /**
   * With `async` true the body is queued on the "quartzThreadExecutor" bean and this method
   * returns at once; otherwise the body runs inline and its exceptions reach the caller.
   */
  public static void run(final _FunctionTypes._void_P0_E0 body, boolean async) {
    if (async) {
      ServiceLocator.<Executor>getBean("quartzThreadExecutor").execute(new Runnable() {
        public void run() {
          body.invoke();
        }
      });
    } else {
      body.invoke();
    }
  }

}
