/*
 * Persists a saved search as a watch-folder entity whose parent is one search request, reached
 * through the inverse of that request's savedQueries children.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime

open class XdSavedQuery(entity: Entity): XdWatchFolder(entity) {
    var query: String? by xdStringProp {
        // The query text may stay null only while the entry is hidden; a visible saved query must
        // carry it.
        requireIf { !hidden }
    }
    var date: DateTime by xdRequiredDateTimeProp()
    var hidden: Boolean by xdBooleanProp()
    var searchRequest: XdSearchRequest by xdParent(XdSearchRequest::savedQueries)

    companion object: XdLegacyEntityType<SavedQueryImpl, XdSavedQuery>()
}
