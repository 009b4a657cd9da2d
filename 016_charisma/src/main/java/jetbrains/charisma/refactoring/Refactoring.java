/*
 * Provides the base class for one-off data refactorings and the driver that runs a container of
 * them. applyAll suspends environment GC, clears and disables the entity iterable cache, and marks
 * the thread as ignored by the rule engine before running every refactoring of every list in
 * order. Its nested finally blocks undo these steps in reverse order even if a refactoring throws.
 * For each refactoring, applyRefactoring evaluates shouldApply in its own transaction and, if that
 * returns true, calls apply inside a transaction or directly, depending on requireTnx. Nothing
 * here records a refactoring as applied; subclasses do that in apply.
 */
package jetbrains.charisma.refactoring;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.env.Environment;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Refactoring {

    protected static Log log = LogFactory.getLog(Refactoring.class);

    /**
     * Defaults to the runtime subclass's fully qualified name, which is also the key checked
     * against the applied-refactorings record.
     */
    private String name = getClass().getName();

    private boolean myRequiresRingToRun;

    /**
     * Skips in test mode and when the metadata already lists this name as applied; subclasses may
     * replace both conditions.
     */
    public boolean shouldApply(final Entity applicationMetaData) {
        return !(ConfigurationUtil.isTestMode()) && !(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).refactoringApplied(getName(), applicationMetaData));
    }

    /**
     * No-op by default; subclasses put their migration here and record themselves as applied if
     * they should run only once.
     */
    public void apply(final Entity applicationMetaData) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Delegates to RefactoringUtil, adding this refactoring's name; the unit maps an Integer
     * argument to an Integer result.
     */
    protected void doUnit(final String logMessage, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit) {
        RefactoringUtil.doUnit(logMessage, unit, getName());
    }


    protected void doUnit(final String logMessage, final int maxValue, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit) {
        RefactoringUtil.doUnit(logMessage, maxValue, unit, getName());
    }

    /**
     * Returning false makes applyRefactoring call apply without wrapping it in _Txn.run.
     */
    protected boolean requireTnx() {
        return true;
    }

    public boolean getRequiresRingToRun() {
        return myRequiresRingToRun;
    }

    public void setRequiresRingToRun(boolean requiresRingToRun) {
        myRequiresRingToRun = requiresRingToRun;
    }

    public static void applyAll(PluggedRefactoringContainer container) {
        final long start = System.currentTimeMillis();
        if (log.isInfoEnabled()) {
            log.info("Starting " + container.getName() + "...");
        }
        // The store is cast to PersistentEntityStoreImpl because the GC and cache controls used
        // below are reached through it.
        final PersistentEntityStoreImpl store = (PersistentEntityStoreImpl) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"));
        final Environment env = store.getEnvironment();
        env.suspendGC();
        try {
            // The previous setting is saved so that the finally block restores exactly what was
            // there, rather than always re-enabling caching.
            final boolean cachingWasDisabled = store.getConfig().isCachingDisabled();
            // The cache is cleared before caching is disabled, so refactorings do not read
            // iterables cached earlier.
            store.getEntityIterableCache().clear();
            if (!(cachingWasDisabled)) {
                store.getConfig().setCachingDisabled(true);
            }
            try {
                ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
                try {
                    // All lists are flattened before any refactoring runs, so every list is read
                    // up front.
                    List<Refactoring> allRefactorings = ListSequence.fromList(new ArrayList<Refactoring>());
                    ListSequence.fromList(container.getRefactoringLists()).visitAll(new IVisitor<AbstractRefactoringList>() {
                        public void visit(AbstractRefactoringList it) {
                            ListSequence.fromList(allRefactorings).addSequence(ListSequence.fromList(it.getRefactorings()));
                        }
                    });


                    ListSequence.fromList(allRefactorings).visitAll(new IVisitor<Refactoring>() {
                        public void visit(final Refactoring it) {
                            applyRefactoring(it);
                        }
                    });

                } finally {
                    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
                }

            } finally {
                store.getConfig().setCachingDisabled(cachingWasDisabled);
            }
        } finally {
            env.resumeGC();
        }

        // Example: 125,400 ms becomes 125.4 s, which rounds to 125 and is logged as "2 min 5 sec";
        // this is logged only if no refactoring threw.
        int seconds = Math.round((System.currentTimeMillis() - start) / 1000f);
        if (log.isInfoEnabled()) {
            log.info(String.format("Completed %s in %d min %d sec", container.getName(), seconds / 60, seconds % 60));
        }
    }

    private static void applyRefactoring(final Refactoring refactoring) {
        // The wrapper carries the boolean out of the closure, because a local variable captured by
        // the anonymous class must be final.
        final Wrappers._boolean shouldApply = new Wrappers._boolean();
        // The check uses a transaction of its own, separate from the one apply may run in.
        _Txn.run(
                new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        shouldApply.value = refactoring.shouldApply(((Entity) ServiceLocator.getBean("applicationMetaData")));
                    }
                }
        );
        if (shouldApply.value) {
            if (log.isDebugEnabled()) {
                log.debug("---------------------------------------------------");
            }
            if (log.isInfoEnabled()) {
                log.info("Apply refactoring: " + refactoring.getName());
            }
            if (refactoring.requireTnx()) {
                _Txn.run(
                        new _FunctionTypes._void_P0_E0() {
                            public void invoke() {
                                refactoring.apply(((Entity) ServiceLocator.getBean("applicationMetaData")));
                            }
                        }
                );
            } else {
                refactoring.apply(((Entity) ServiceLocator.getBean("applicationMetaData")));
            }
            if (log.isDebugEnabled()) {
                log.debug("---------------------------------------------------");
            }
        }
    }
}
