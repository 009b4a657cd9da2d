/*
 * Function object that creates a new IssueVisibilityDelegate on every call.
 */
package jetbrains.charisma.persistent

internal object IssueVisibilityDelegateFactory : () -> IssueVisibilityDelegate {
    override fun invoke(): IssueVisibilityDelegate {
        return IssueVisibilityDelegate()
    }
}
