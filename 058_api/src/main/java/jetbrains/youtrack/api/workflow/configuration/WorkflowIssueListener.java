package jetbrains.youtrack.api.workflow.configuration;

import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.Entity;

public interface WorkflowIssueListener extends TransientStoreSessionListener {
    /**
     * Sets thread-specific flag to ignore this listener for current thread.
     */
    void addIgnoreThread();

    /**
     * Removes thread-specific ignore flag.
     */
    void removeIgnoreThread();

    /**
     * Starts time tracking for issue's statemachine property.
     * @param issue time tracking for statemachine state property to be started
     */
    void planStatemachineTimeEvents(Entity issue);
}
