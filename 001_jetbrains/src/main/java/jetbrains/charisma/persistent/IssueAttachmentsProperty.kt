package jetbrains.charisma.persistent

/**
 * @see Issue.attachments
 */
internal val IssueAttachmentsProperty = Issue::attachments
