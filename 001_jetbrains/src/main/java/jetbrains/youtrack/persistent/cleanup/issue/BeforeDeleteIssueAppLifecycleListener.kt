package jetbrains.youtrack.persistent.cleanup.issue

import jetbrains.youtrack.api.application.AppLifecycleListener

/**
 * Every implementation becomes a declared dependency of CleanupDeletedIssuesLocalScheduling.
 */
interface BeforeDeleteIssueAppLifecycleListener : AppLifecycleListener
