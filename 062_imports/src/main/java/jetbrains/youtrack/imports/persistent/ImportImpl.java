package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.concurrent.Executor;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imports.sandbox.PersistentEvalParamsAdapter;
import jetbrains.youtrack.imports.sandbox.PersistentEvalStatusAdapter;

/**
 * An import ("Import"): the script that does it ("script", a Script), the parameters the script
 * is run with ("params", an ImportParameters),
 * what the script reported ("status", an ImportStatus) and how its last run ended ("state", an
 * ImportState). Each import gets its own parameters and status when it is made.
 */
public class ImportImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Import";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity e = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(e, "params", ImportParametersImpl.constructor());
    DirectedAssociationSemantics.setToOne(e, "status", ImportStatusImpl.constructor());
    return e;
  }

  @Override
  public void destructor(Entity entity) {
    EntityOperations.remove(AssociationSemantics.getToOne(entity, "params"));
    EntityOperations.remove(AssociationSemantics.getToOne(entity, "status"));
  }

  public boolean isInState(Entity state, Entity entity) {
    return EntityOperations.equals(AssociationSemantics.getToOne(entity, "state"), state);
  }

  public void setState(Entity state, Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "state", state);
  }

  /**
   * Runs the import's script on the quartz thread executor, with the import's parameters; what the
   * script reports goes to the import's status, and the end of the run sets its state.
   */
  public void start(final Entity entity) {
    ((Executor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        // The run has a session of its own, which the script flushes as it goes (Transaction).
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Entity current = DnqUtils.getCurrentTransientSession().getEntity(entity.getId());
            ((ImportScriptRunner) ServiceLocator.getBean("importScriptRunner")).run(AssociationSemantics.getToOne(current, "script"), new PersistentEvalParamsAdapter(AssociationSemantics.getToOne(current, "params")), new PersistentEvalStatusAdapter(current, AssociationSemantics.getToOne(current, "status")));
          }
        });
      }
    });
  }
}
