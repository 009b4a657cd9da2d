/*
 * Exposes the defaults of a user custom field as a resource: a collection of default users and an
 * optional user bundle, whose link is served as a sub-resource by a UserBundleChildLink made by
 * the companion factory. updateFrom copies another instance into this one. When only the bundle is
 * given, it attaches the bundle through smartUpdateBundle on the cached persistent class instead
 * of assigning the link. clear empties both the users and the bundle.
 */
package jetbrains.charisma.customfields.complex.user

import kotlin.reflect.KProperty1
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find

import kotlin.reflect.KMutableProperty1

open class UserCustomFieldDefaults : CustomFieldDefaults() {
    var defaultValues by directed_many(User::class)

    /**
     * The companion's resource factory makes the bundle addressable as a child link, so its path
     * is served by a UserBundleChildLink.
     */
    var bundle: UserBundle? by directed(UserBundle::class).resource(getUserBundleSubResource())

    /**
     * Looked up from the store's cache on each access; the cast requires the entity's store to be
     * a TransientEntityStoreImpl.
     */
    override val mpsClass: UserCustomFieldDefaultsImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(UserCustomFieldDefaultsImpl::class.java) as UserCustomFieldDefaultsImpl

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        // Only the bundle is given: attach the resolved bundle through the MPS class
        if (that.provides(UserCustomFieldDefaults::bundle) && !that.provides(UserCustomFieldDefaults::defaultValues)) {
            val thatBundle = (that as UserCustomFieldDefaults).bundle!!
            mpsClass.smartUpdateBundle((thatBundle.find() as UserBundle).entity, this@UserCustomFieldDefaults.entity)
        } else {
            applyLink(that, UserCustomFieldDefaults::bundle)
            // Each incoming user is replaced by the stored user that find resolves, so the
            // collection holds stored users rather than the given ones.
            applyCollection(that, UserCustomFieldDefaults::defaultValues as KProperty1<UserCustomFieldDefaults, MutableCollection<User>>) {
                it.defaultValues.map { it.find() as User }
            }
        }
    }

    override fun clear() {
        super.clear()
        (defaultValues as MutableCollection<User>).clear()
        bundle = null
    }

    companion object {
        fun getUserBundleSubResource(): ChildLinkResourceFactory<UserCustomFieldDefaults, UserBundle> = object : ChildLinkResourceFactory<UserCustomFieldDefaults, UserBundle>() {
            // The metadata is cast to drop the nullable value type, since that is the type
            // UserBundleChildLink's constructor takes.
            @Suppress("UNCHECKED_CAST")
            override fun getSubResourceForEntity(
                    parent: UserCustomFieldDefaults,
                    property: KMutableProperty1<UserCustomFieldDefaults, UserBundle?>,
                    meta: MetaData<UserCustomFieldDefaults, UserBundle?>
            ) = UserBundleChildLink(parent, property, meta as MetaData<UserCustomFieldDefaults, UserBundle>)
        }
    }
}
