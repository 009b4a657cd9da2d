/*
 * Deletes every IssueChange entity through the batching utility, with a progress message and 1000
 * passed as its numeric argument, then marks the refactoring applied.
 */
package jetbrains.youtrack.refactoring

import jetbrains.charisma.refactoring.RefactoringUtil
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.persistent.XdApplicationMetaData

class RefactoringRemoveIssueChangesEntities : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        RefactoringUtil.processInBatchesReducingSequence("%d IssueChange instances deleted",
                QueryOperations.queryGetAll("IssueChange"), {
                    it.delete()
                }, 1000)
        // Reached only after the batch deletion call returns.
        markApplied()
    }

}
