package jetbrains.youtrack.api.application

/**
 * A lifecycle listener that is to start only after the listeners it depends on have started (and
 * to stop before them).
 */
interface AppLifecycleListenerWithDeps : AppLifecycleListener {
    val dependencies: Iterable<AppLifecycleListener>
}
