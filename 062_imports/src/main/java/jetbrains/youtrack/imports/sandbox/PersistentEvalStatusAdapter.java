package jetbrains.youtrack.imports.sandbox;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imports.persistent.ImportImpl;
import jetbrains.youtrack.imports.persistent.ImportStateImpl;
import jetbrains.youtrack.imports.persistent.ImportStatusImpl;
import jetbrains.youtrack.scripts.persistence.EvaluationStatus;

/**
 * The status of an import run kept in the database: the outputs go to the import's status entity,
 * and the end of the run sets the import's state. Like PersistentEvalParamsAdapter it caches
 * nothing.
 */
public class PersistentEvalStatusAdapter extends EvaluationStatus {
  private Entity importEntity;
  private Entity status;

  public PersistentEvalStatusAdapter(Entity importEntity, Entity status) {
    this.importEntity = importEntity;
    this.status = status;
  }

  public Object getOutput(String name) {
    return ((ImportStatusImpl) DnqUtils.getPersistentClassInstance(status, "ImportStatus")).get(name, status);
  }

  public void setOutput(String name, Object value) {
    ((ImportStatusImpl) DnqUtils.getPersistentClassInstance(status, "ImportStatus")).set(name, value, status);
  }

  public void finished() {
    ((ImportImpl) DnqUtils.getPersistentClassInstance(importEntity, "Import")).setState(ImportStateImpl.FINISHED.get(), importEntity);
  }

  public void failed() {
    ((ImportImpl) DnqUtils.getPersistentClassInstance(importEntity, "Import")).setState(ImportStateImpl.FAILED.get(), importEntity);
  }

  public boolean isFailed() {
    return ((ImportImpl) DnqUtils.getPersistentClassInstance(importEntity, "Import")).isInState(ImportStateImpl.FAILED.get(), importEntity);
  }
}
