/*
 * Exposes a stored watch rule as a resource, mapping its folder link, owner, pinned flag,
 * rule-type mask and per-folder notification settings onto delegated properties. Reads go through
 * the delegates to the entity, either by association semantics or through the cached WatchRuleImpl
 * class. Writes arrive through updateFrom, which copies only the fields the incoming resource
 * provides. The owner feeds user, which the folder filter and the notification list both read.
 */
package jetbrains.charisma.persistent.issueFolders

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.user.User
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.BidirFromManyWrapper
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.gaprest.exception.require
import kotlin.reflect.KProperty
import jetbrains.gap.resource.Entity as ResourceEntity

open class WatchRule : MpsDatabaseEntity(), SecuredWatchRule {

    /**
     * The folder is shown only when User.canReadProfile accepts the rule's owner entity.
     */
    open val watchFolder: WatchFolder by editableDelegate { WatchFolder.wrap(AssociationSemantics.getToOne(entity, "watchFolder")!!) }.filter { _, _ ->
        User.canReadProfile(user)
    }

    /**
     * The owner link is paired with User.watchRules; user below is read from it.
     */
    var owner by nullableDelegate<_, User> { BidirFromManyWrapper<WatchRule, User>(User::class.java, User::watchRules.name, LinkMetaData(null, ChildLinkResourceFactory())) }

    var pinned by delegate<_, Boolean> {
        object : PropertyDelegate<WatchRule, Boolean>(simple()) {
            override fun getValue(thisRef: WatchRule, property: KProperty<*>): Boolean {
                // Only the PINNED bit is read; UNPINNED is not consulted.
                return mpsClass.`is`(RuleType.PINNED, entity)
            }

            // PINNED and UNPINNED are always stored as opposites
            override fun setValue(thisRef: WatchRule, property: KProperty<*>, value: Boolean) {
                mpsClass.let {
                    it.set(RuleType.PINNED, value, entity)
                    it.set(RuleType.UNPINNED, !value, entity)
                }
            }

        }
    }

    // Enabled rule types are stored as a bit mask in the "mask" property
    var rules by nullableDelegate<_, List<WatchRuleType>> {
        object : PropertyDelegate<DatabaseEntity, List<WatchRuleType>>(PropertyMetaData("mask", null)) {
            override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): List<WatchRuleType> {
                // The mask is read as a boxed Int so that an unset property comes back as null and
                // yields an empty list.
                val mask = PrimitiveAssociationSemantics.get(thisRef.entity, name(property), Int::class.javaObjectType, null) as Int?

                if (mask != null) {
                    // Types are kept in getRuleTypes order, one WatchRuleType per type whose bit
                    // is set in the mask.
                    return RuleType.getRuleTypes().filter {
                        it.`is`(mask)
                    }.map { WatchRuleType(it) }
                } else {
                    return emptyList()
                }

            }

            override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: List<WatchRuleType>) {
                val names = value.map { it.id }
                val enabledTypes = RuleType.getRuleTypes().filter { names.contains(it.name) }
                // Every known type is cleared before the requested ones are set, so the list
                // replaces the stored mask rather than merging with it. An empty list clears all
                // bits, and ids that match no RuleType name are dropped.
                RuleType.getRuleTypes().forEach {
                    mpsClass.set(it, false, thisRef.entity)
                }
                enabledTypes.forEach {
                    mpsClass.set(it, true, thisRef.entity)
                }
            }

        }
    }

    /**
     * Built anew on each read: one entry per notification rule of the folder, bound to the owner
     * and that folder's entity.
     */
    open val notifications: List<UserWatchRuleType> by readOnlyDelegate(RuleTypesResourceFactory) {
        val folder = watchFolder
        folder.notificationsRules.map {
            UserWatchRuleType(user, folder.entity, it)
        }
    }

    /**
     * Looked up from the entity's store on every access rather than kept in a field.
     */
    override val mpsClass: WatchRuleImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(WatchRuleImpl::class.java) as WatchRuleImpl

    @get:JsonIgnore
    override val user: Entity?
        get() = owner?.entity

    override fun updateFrom(that: ResourceEntity) {
        super.updateFrom(that)
        apply(that, WatchRule::pinned)
        // The incoming owner is resolved to the stored user before it is assigned.
        apply(that, WatchRule::owner) { it.owner!!.find() }
        apply(that, WatchRule::rules)

        if (that.provides(WatchRule::watchFolder)) {
            // The folder is loaded with a security check rather than taken from the request as
            // sent.
            val watchFolder = (that as WatchRule).watchFolder.findSecured() as WatchFolder


            // Attaches this rule to the folder's watchRules aggregation, which also sets the
            // rule's watchFolder end.
            AggregationAssociationSemantics.setManyToOne(watchFolder.entity, "watchRules", "watchFolder", entity)
        }

        if (that.provides(WatchRule::notifications)) {
            (that as WatchRule).notifications.forEach { newRule ->
                newRule.require(UserWatchRuleType::id)
                val oldRule = notifications.find { it.id == newRule.id }

                // Ids with no current match are skipped, so no new notification rules are created
                // here.
                oldRule?.updateFrom(newRule)
            }
        }
    }
}
