/*
 * Registers every custom field prototype with its field type once the application reaches
 * SECURITY_INITIALIZED. Later, the prototype listener registers and unregisters single prototypes
 * as they are created or removed. Both directions ask the prototype for its current type and pass
 * the prototype to that type.
 */
package jetbrains.charisma.customfields.audit;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateListener;

public class CustomFieldsRegistrator implements ApplicationStateListener {
    public void changed(ApplicationState newState) {
        // Every other application state is ignored, so the full registration runs only on this
        // transition.
        if (newState == ApplicationState.SECURITY_INITIALIZED) {
            // The query over all prototypes needs a transaction, which _Txn.run opens around it.
            _Txn.run(new _FunctionTypes._void_P0_E0() {
                @Override
                public void invoke() {
                    Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).visitAll(new IVisitor<Entity>() {
                        @Override
                        public void visit(Entity it) {
                            CustomFieldsRegistrator.this.registerPrototype(it);
                        }
                    });
                }
            });
        }
    }

    /**
     * If the prototype's type has changed since it was registered, the type read here is the new
     * one.
     */
    public void unRegisterPrototype(Entity p) {
        ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(p, "AbstractCustomFieldPrototype")).getType(p).unregisterAssocation(p);
    }

    public void registerPrototype(Entity p) {
        ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(p, "AbstractCustomFieldPrototype")).getType(p).registerAssociation(p);
    }
}
