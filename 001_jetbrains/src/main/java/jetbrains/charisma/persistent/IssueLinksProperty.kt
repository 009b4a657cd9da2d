package jetbrains.charisma.persistent

/**
 * @see Issue.links
 */
internal val IssueLinksProperty = Issue::links
