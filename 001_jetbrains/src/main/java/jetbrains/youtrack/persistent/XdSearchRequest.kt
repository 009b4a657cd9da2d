/*
 * Stores a search request linked to one user, which owns its saved queries as children tied back
 * through their searchRequest parent property.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.smartui.persistent.SearchRequestImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1

open class XdSearchRequest(entity: Entity): XdEntity(entity) {
    /**
     * The link cardinality of one makes an owner mandatory.
     */
    val owner: XdUser by xdLink1(XdUser)
    val savedQueries: XdMutableQuery<XdSavedQuery> by xdChildren0_N(XdSavedQuery::searchRequest)

    companion object: XdLegacyEntityType<SearchRequestImpl, XdSearchRequest>()
}
