/*
 * Extends the saved-query provider so its query is the saved query joined with an extra subquery
 * through joinQueries; all other behaviour is inherited.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.persistent.SavedQueryOrderedIssuesProvider
import jetbrains.charisma.persistent.sortOrder.joinQueries
import jetbrains.exodus.entitystore.Entity

class SavedQueryWithSubQueryOrderedIssuesProvider(val subQuery: String, savedQuery: Entity) : SavedQueryOrderedIssuesProvider(savedQuery) {
    override fun getQuery(): String {
        return joinQueries(super.getQuery(), subQuery)
    }
}
