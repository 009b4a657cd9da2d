package jetbrains.charisma.persistent

/**
 * Voters property reference.
 *
 * @see Issue.voters
 */
internal val IssueVotersProperty = Issue::voters
