/*
 * Serves as a REST root resource over the stored entities of one persistent class, each wrapped as
 * the given entity class. The root security filter applies to what the resource exposes. Updates
 * go through assertUpdateAccess, which admits users with either the application admin update
 * permission or the project update permission.
 */
package jetbrains.charisma.customfields.complex.common

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore

public class BundlesResource(mpsClass: Class<out BasePersistentClassImpl>,
                             entityClass: Class<out DatabaseEntity>) :
        XodusRootEntitySequenceResource(transientEntityStore,
                arrayOf(mpsClass to entityClass), securityFilter = rootSecurityFilter) {

    public override fun assertUpdateAccess() {
        // Either permission is enough, and it is checked against the logged-in user on each call.
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
                || loggedInUser.hasPermission(Permission.UPDATE_PROJECT))
    }
}
