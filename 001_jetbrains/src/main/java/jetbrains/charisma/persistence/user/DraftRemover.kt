package jetbrains.charisma.persistence.user

/**
 * Deletes the issue drafts nobody will come back to.
 */
interface DraftRemover {
    fun removeDrafts()
}
