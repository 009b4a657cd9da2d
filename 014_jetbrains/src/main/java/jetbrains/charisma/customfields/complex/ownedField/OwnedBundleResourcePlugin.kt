/*
 * Plugs owned-field bundles into the bundles resource under the path ownedField. bundleMapping
 * pairs the persistent OwnedFieldBundleImpl class with the OwnedBundle resource class, and each
 * doGetResource call builds a new BundlesResource over the same two classes.
 */
package jetbrains.charisma.customfields.complex.ownedField

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl

import jetbrains.charisma.customfields.complex.common.BundlesResource
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldBundleImpl
import jetbrains.charisma.persistence.customfields.BundlesResourcePluginWithMapping
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class OwnedBundleResourcePlugin : BundlesResourcePluginWithMapping {
    override val path: String get() {
        return "ownedField"
    }

    override val bundleMapping: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> get() {
        return OwnedFieldBundleImpl::class.java to OwnedBundle::class.java
    }

    override fun doGetResource(): Any {
        return BundlesResource(OwnedFieldBundleImpl::class.java, OwnedBundle::class.java)
    }
}
