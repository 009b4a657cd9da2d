package jetbrains.charisma.persistent

/**
 * Shared reference to Issue's tags property, so callers need not repeat Issue::tags.
 */
internal val IssueUpdateFromTags = Issue::tags
