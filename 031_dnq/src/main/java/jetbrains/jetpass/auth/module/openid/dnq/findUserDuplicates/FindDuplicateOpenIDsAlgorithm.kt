/*
 * Groups users by the identifiers of their OpenID details so that users sharing one identifier
 * land together as duplicate candidates. Both `findDuplicates` and `getTotal` run the same details
 * query, so the total reported up front matches the number of progress steps.
 */
package jetbrains.jetpass.auth.module.openid.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.UserDuplicateCluster
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.size

class FindDuplicateOpenIDsAlgorithm : FindUserDuplicatesAlgorithm {

    companion object {
        /**
         * Key of this algorithm's cluster in the shared map; any caller reading the result looks
         * it up by this exact string.
         */
        val CLUSTER_ID = "OpenIDIdentifer"
    }

    override fun findDuplicates(clusters: MutableMap<String, UserDuplicateCluster>, amongUsers: XdQuery<XdUser>,
                                setLocalProgress: (Int) -> Unit) {
        // `getOrPut` reuses a cluster already stored under the key, so a second call adds into the
        // same cluster instead of replacing it.
        val openIDCluster = clusters.getOrPut(CLUSTER_ID) { UserDuplicateCluster() }
        mapUserDetails(amongUsers).asSequence().forEachIndexed { i, details ->
            openIDCluster.addValue(details.identifier, details.user)
            // Progress is the zero-based index, so with three details it reports 0, 1 and 2.
            setLocalProgress(i)
        }
    }

    override fun getTotal(amongUsers: XdQuery<XdUser>): Int = mapUserDetails(amongUsers).size()

    /**
     * `flatMapDistinct` lists a details entity once even when several users link to it, and
     * `filterIsInstance` then keeps only the OpenID kind.
     */
    private fun mapUserDetails(users: XdQuery<XdUser>): XdQuery<XdOpenIDUserDetails> {
        return users.flatMapDistinct(XdUser::details).filterIsInstance(XdOpenIDUserDetails)
    }

    override fun supports(reliability: Reliability): Boolean {
        // Enabled for `NAME_EMAIL` and for every level ordered above it in `Reliability`.
        return reliability >= Reliability.NAME_EMAIL
    }
}
