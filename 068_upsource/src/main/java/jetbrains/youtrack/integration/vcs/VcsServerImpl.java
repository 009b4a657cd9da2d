package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.misc.RestClientCache;
import jetbrains.youtrack.integration.persistence.XdVcsServer;

import kotlinx.dnq.XdModel;

/**
 * The base of the integrated servers (version control, code review, build): they hold the url
 * (and client key) and run their changes processors.
 */
public abstract class VcsServerImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "VcsServer";

  /**
   * Creates the server entity and lets its entity class set the values of a new server.
   */
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    ((XdVcsServer) XdModel.INSTANCE.toXd(entity)).constructor();
    return entity;
  }

  /**
   * Processes the given processors of the server on the caller's thread (async false) or in the
   * background.
   */
  protected abstract void doProcess(boolean async, Iterable<Entity> changesProcessors, Entity entity);

  /**
   * The change of the given version as brought by the first of the processors that knows it, or null.
   */
  public abstract CommonChangeDTO getChange(Iterable<Entity> processors, String version, Entity entity);

  public abstract String getProjectHref(String projectId, Entity entity);

  public void processAsync(Iterable<Entity> changesProcessors, Entity entity) {
    doProcess(true, changesProcessors, entity);
  }

  /**
   * Processes every enabled processor of the server, on the caller's thread.
   */
  public void process(Entity entity) {
    List<Entity> enabled = new ArrayList<Entity>();
    for (Entity cp : QueryOperations.query(null, "ChangesProcessor", new LinkEqual("server", entity))) {
      if (((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).isEnabled(cp)) {
        enabled.add(cp);
      }
    }
    doProcess(false, enabled, entity);
  }

  public boolean isEnabled(Entity entity) {
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null));
  }

  /**
   * Must the cached REST client of the server be made anew? True when its url or key changed.
   */
  public boolean shouldResetClient(Entity entity) {
    return EntityOperations.hasChanges((TransientEntity) entity, "url") || EntityOperations.hasChanges((TransientEntity) entity, "sslKey");
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (!(EntityOperations.isNew(entity)) && shouldResetClient(entity)) {
      ((RestClientCache) ServiceLocator.getBean("restClientCache")).reset(entity);
    }
  }
}
