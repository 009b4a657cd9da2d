package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateListener;
import org.springframework.stereotype.Service;

/**
 * Stores the link types every installation has (SuppliedIssueLink) once the refactorings have run,
 * as the supplied fields are, until the first setup completes; the pages then only read them.
 */
@Service("suppliedIssueLinkInstaller")
public class SuppliedIssueLinkInstaller implements ApplicationStateListener {
  public void changed(ApplicationState newState) {
    if (newState == ApplicationState.REFACTORINGS_FINISHED) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          if (!(Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null)) {
            for (SuppliedIssueLink link : SuppliedIssueLink.values()) {
              link.findOrCreate();
            }
          }
        }
      });
    }
  }
}
