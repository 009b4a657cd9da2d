package jetbrains.charisma.persistent

/**
 * @see Issue.comments
 */
internal val IssueCommentsProperty = Issue::comments
