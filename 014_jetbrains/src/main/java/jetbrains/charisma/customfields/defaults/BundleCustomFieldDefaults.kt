/*
 * Base for the defaults of bundle-backed custom fields: a bundle and a collection of default
 * elements. updateFrom copies both from another entity. When only a bundle is supplied, it goes
 * through the persistent class's smartUpdateBundle; otherwise the link and the collection are
 * applied directly. The persistent class is looked up in the entity store's cache on each access.
 * A companion factory exposes the bundle as a child resource.
 */
package jetbrains.charisma.customfields.defaults

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.customfields.complex.common.BaseBundle
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldDefaultsImpl
import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KProperty1

abstract class BundleCustomFieldDefaults<BundleType : BaseBundle<*>, BundleElementType : BundleElement> : CustomFieldDefaults() {
    /**
     * The cast requires the entity's store to be a TransientEntityStoreImpl; any other store type
     * throws a ClassCastException here.
     */
    override val mpsClass: BundleCustomFieldDefaultsImpl get() {
        return (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(BundleCustomFieldDefaultsImpl::class.java) as BundleCustomFieldDefaultsImpl
    }

    abstract var bundle: BundleType?

    abstract var defaultValues: Collection<BundleElementType>

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // A bundle given without default values replaces the bundle and reprocesses the defaults
        if (that.provides(BundleCustomFieldDefaults<BundleType, BundleElementType>::bundle) && !that.provides(BundleCustomFieldDefaults<BundleType, BundleElementType>::defaultValues)) {
            setDefaultBundleAndProcessDefaults((that as BundleCustomFieldDefaults<BundleType, BundleElementType>).bundle)
        } else {
            // Reached when default values are supplied, or when no bundle is: the bundle link and
            // the defaults are then copied as given.
            applyLink(that, BundleCustomFieldDefaults<BundleType, BundleElementType>::bundle)
            // The cast lets applyCollection treat the declared read-only collection as mutable.
            // Each incoming element is resolved to its stored counterpart with find before it is
            // applied.
            applyCollection(that, BundleCustomFieldDefaults<BundleType, BundleElementType>::defaultValues as KProperty1<BundleCustomFieldDefaults<BundleType, BundleElementType>, MutableCollection<BundleElementType>>) { it.defaultValues.map { it.find() } }
        }
    }

    /**
     * A null bundle stays null; otherwise it is resolved to the stored bundle. smartUpdateBundle
     * then updates this entity's bundle and its defaults, and the resolved bundle is returned.
     */
    fun setDefaultBundleAndProcessDefaults(bundle: BundleType?): BundleType? {
        val newBundle = bundle?.find<BundleType>()
        mpsClass.smartUpdateBundle(newBundle?.entity, entity)
        return newBundle
    }

    override fun clear() {
        super.clear()
        // The base state is cleared first, then the bundle and defaults. The cast assumes the
        // backing collection is mutable.
        bundle = null
        (defaultValues as MutableCollection<BundleElementType>).clear()
    }

    companion object {

        fun <DefaultsType : BundleCustomFieldDefaults<BundleType, *>, BundleType : BaseBundle<*>> getBaseBundleSubResource(): ChildLinkResourceFactory<DefaultsType, BundleType> {
            return object : ChildLinkResourceFactory<DefaultsType, BundleType>() {
                /**
                 * The child resource is the current bundle, or null if none is set.
                 */
                override fun getChild(parent: DefaultsType): BundleType? = parent.bundle
            }
        }
    }
}
