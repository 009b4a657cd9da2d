package jetbrains.charisma.persistent

/**
 * @see IssueComment.id
 */
internal val IssueCommentIdProperty = IssueComment::id
