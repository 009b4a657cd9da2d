/*
 * Draft issue element resource that checks the If-Unmodified-Since precondition before
 * sub-resource access and after the parent's update access check.
 */
package jetbrains.charisma.persistent.issue

import javax.ws.rs.ClientErrorException
import javax.ws.rs.core.Response
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class IssueDraftElementResource(element: DatabaseEntity, resource: RootEntitySequenceResource<DatabaseEntity>) : RootSequenceElementResource<DatabaseEntity>(element, resource), DelegateBasedSubResourceGetter<DatabaseEntity> {
    override fun doGetSubResource(path: String): Any {
        assertUnmodifiedSince()
        return super.doGetSubResource(path)
    }

    override fun assertUpdateAccess() {
        super.assertUpdateAccess()
        assertUnmodifiedSince()
    }

    /**
     * Fails with 412 when the issue has no update time or was updated after the header date, both
     * compared at whole-second precision.
     */
    fun assertUnmodifiedSince() {
        doGet()?.let { it ->
            ifHasUnmodifiedSince { unmodifiedSince ->
                val updated = (it as Issue).updated
                if (updated == null || updated.adjustDate() > unmodifiedSince.adjustDate()) {
                    throw ClientErrorException(Response.Status.PRECONDITION_FAILED)
                }
            }
        }
    }

    /**
     * Truncates milliseconds to whole seconds, e.g. 1234567 becomes 1234000, since HTTP dates
     * carry no milliseconds.
     */
    fun Long.adjustDate() = this / 1000 * 1000
}
