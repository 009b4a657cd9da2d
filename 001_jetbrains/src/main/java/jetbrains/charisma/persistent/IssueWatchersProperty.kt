package jetbrains.charisma.persistent

/**
 * Watchers property reference.
 *
 * @see Issue.watchers
 */
internal val IssueWatchersProperty = Issue::watchers
