package jetbrains.youtrack.api.workflow.annotations

/**
 * Plugin property visibility.
 */
enum class Access {
    /**
     * Ordinals follow declaration order: R is 0, RW is 1.
     */
    R, RW
}
