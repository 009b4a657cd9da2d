package jetbrains.charisma.persistent

/**
 * @see Issue.draftComment
 */
internal val IssueDraftCommentProperty = Issue::draftComment
