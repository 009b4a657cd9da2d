package jetbrains.charisma.persistent

/**
 * @see Issue.tags
 */
internal val IssueTagsProperty = Issue::tags
