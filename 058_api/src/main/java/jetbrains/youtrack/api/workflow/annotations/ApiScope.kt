package jetbrains.youtrack.api.workflow.annotations

/**
 * Defines plugin API scope.
 */
enum class ApiScope {
    /**
     * Ordinals follow declaration order: WORKFLOW is 0, PLUGIN is 1.
     */
    WORKFLOW, PLUGIN
}
