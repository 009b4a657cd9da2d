/*
 * Exposes user bundles as a resource under the path "user", pairing the persistent
 * `UsersBundleImpl` class with the `UserBundle` resource so that the shared bundle plugin can map
 * one to the other.
 */
package jetbrains.charisma.customfields.complex.user

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.customfields.complex.common.BaseBundlesResourcePluginWithMapping
import jetbrains.youtrack.gaprest.db.DatabaseEntity

class UserBundleResourcePlugin : BaseBundlesResourcePluginWithMapping() {
    override val path: String
        get() = "user"
    override val bundleMapping: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>
        get() = UsersBundleImpl::class.java to UserBundle::class.java
}
