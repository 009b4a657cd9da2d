/*
 * Runs one build server's processing. It first checks through a cached REST client that the server
 * answers, then has each build configuration mapping process its builds, flushing after each
 * mapping. When async is set, the work goes to an executor and runs in a new transaction, which
 * loads the server and the mappings again by their ids. It also builds a change record for a
 * version and a project link from the server's url.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.build.BuildServerImpl;
import jetbrains.youtrack.integration.misc.RestClientCache;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A build server: its processors (build configuration mappings) read its finished builds.
 */
public class TeamcityServerImpl extends BuildServerImpl {
  /**
   * The persistent type name: run() registers this instance under it, and constructor() looks the
   * instance up by it.
   */
  private static String __ENTITY_TYPE__ = "TeamcityServer";
  protected static Log log = LogFactory.getLog(TeamcityServerImpl.class);

  public void run() {
    // Makes this instance the one that the static constructor() finds for "TeamcityServer"
    // entities.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String url, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "url", url, String.class);
    return entity;
  }

  public static Entity constructor(String url) {
    // Creates a server entity with the given url through the instance that run() registered.
    return ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(url, __ENTITY_TYPE__);
  }

  public TeamcityRest getRest(final Entity entity) {
    // The closure that builds a client from the entity's settings is handed to the shared client
    // cache, keyed by this entity.
    return (TeamcityRest) ((RestClientCache) ServiceLocator.getBean("restClientCache")).get(entity, new _FunctionTypes._return_P0_E0<TeamcityRest>() {
      public TeamcityRest invoke() {
        return TeamcityRest.create(entity);
      }
    });
  }

  /**
   * The client is made anew when any of the connection settings changed.
   */
  public boolean shouldResetClient(Entity entity) {
    // A change to any of these four fields also counts as a reason to reset, on top of the base
    // class's own checks.
    return super.shouldResetClient(entity) || EntityOperations.hasChanges((TransientEntity) entity, new String[]{"login", "password", "socketTimeOut", "readTimeOut"});
  }

  /**
   * Each processor is handled and flushed on its own, so one failing processor neither stops the
   * others nor loses what they stored. In the background the work runs in its own transaction.
   */
  protected void doProcess(boolean async, Iterable<Entity> changesProcessors, Entity entity) {
    if (!(async)) {
      processNow(changesProcessors, entity);
      return;
    }
    // Only ids reach the executor thread; the background transaction loads the server and the
    // mappings again from its own session.
    final EntityId serverId = entity.getId();
    final List<EntityId> processorIds = new ArrayList<EntityId>();
    for (Entity cp : changesProcessors) {
      processorIds.add(cp.getId());
    }
    ((Executor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            List<Entity> cps = new ArrayList<Entity>();
            for (EntityId id : processorIds) {
              cps.add(DnqUtils.getCurrentTransientSession().getEntity(id));
            }
            processNow(cps, DnqUtils.getCurrentTransientSession().getEntity(serverId));
          }
        });
      }
    });
  }

  private void processNow(Iterable<Entity> changesProcessors, Entity entity) {
    String url = (String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null);
    try {
      // A failed connection test logs only the message and returns, so no mapping runs against a
      // server that doesn't answer.
      getRest(entity).test();
    } catch (RuntimeException e) {
      if (log.isErrorEnabled()) {
        log.error("Error when connecting to build server " + url + " : " + e.getMessage());
      }
      return;
    }
    for (Entity cp : changesProcessors) {
      try {
        ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(cp, "TeamcityBuildConfMapping")).process(cp);
        // Flushing after each mapping keeps what it stored even if a later mapping fails.
        DnqUtils.getCurrentTransientSession().flush();
      } catch (Throwable e) {
        // Reverting drops only the unflushed work of the failing mapping; the loop then goes on
        // with the next one.
        DnqUtils.getCurrentTransientSession().revert();
        if (log.isErrorEnabled()) {
          log.error("Error while processing build server integration of " + url, e);
        }
      }
    }
  }

  public CommonChangeDTO getChange(Iterable<Entity> processors, String version, Entity entity) {
    // A version that the server doesn't know yields null.
    TeamcityRest.Change change = getRest(entity).getChange(version);
    if (change == null) {
      return null;
    }
    for (Entity processor : processors) {
      // Only the first processor converts the change; an empty processor list yields null.
      return ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(processor, "TeamcityBuildConfMapping")).toChangeDTO(change, getRest(entity), processor);
    }
    return null;
  }

  public String getProjectHref(String projectId, Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/project.html?projectId=" + projectId;
  }
}
