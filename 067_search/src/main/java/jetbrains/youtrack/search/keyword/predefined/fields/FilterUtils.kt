/*
 * Extension helpers for tag queries: each takes the query's entity iterable, passes it to
 * IssueTagImpl for filtering, and wraps the result back into a query typed as XdIssueTag, whatever
 * subtype came in.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

internal fun XdQuery<out XdIssueTag>.applyPermissions(user: XdUser) : XdQuery<XdIssueTag> {
    return IssueTagImpl.applyPermissions(user.entity, entityIterable).asQuery(XdIssueTag)
}

internal fun XdQuery<out XdIssueTag>.filterExplicit() : XdQuery<XdIssueTag> {
    return IssueTagImpl.whereExplicit(entityIterable).asQuery(XdIssueTag)
}
