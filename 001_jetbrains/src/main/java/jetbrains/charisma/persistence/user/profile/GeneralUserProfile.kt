/*
 * Exposes a user's general profile settings by forwarding each property to a wrapped persistent
 * profile object, converting between descriptor types and stored values where they differ. The
 * `profile` field must be assigned, by the secondary constructor or directly, before any property
 * is read or written. Most properties read and write `profile` itself. `locale` instead looks up
 * the profile for `user` through `userProfileService` on every access. `updateFrom` copies a fixed
 * set of these properties from another entity inside `processChanges`.
 */
package jetbrains.charisma.persistence.user.profile

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.date.dateFormatter
import jetbrains.charisma.main.findSecuredOrNull
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.globalSettings.DateFormatDescriptor
import jetbrains.charisma.persistent.globalSettings.TimeZoneDescriptor
import jetbrains.charisma.persistent.globalSettings.locale.LocaleDescriptor
import jetbrains.charisma.persistent.issueFolders.IssueTag
import jetbrains.charisma.persistent.issueFolders.SavedQuery
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.util.delegateTo
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class GeneralUserProfile() : DelegateProvider<GeneralUserProfile>(), SecuredUserProfile {
    /**
     * Hidden from JSON. With the no-argument constructor this stays unassigned, and touching any
     * delegated property before it is set throws `UninitializedPropertyAccessException`.
     */
    @JsonIgnore
    lateinit var profile: jetbrains.charisma.plugins.GeneralUserProfile
    /**
     * A constant, so every instance reports the same id whichever user it belongs to.
     */
    override val id: String
        get() = "generalProfile"

    /**
     * Derived from the wrapped profile on each read, so it follows whatever `profile` currently
     * points to.
     */
    @get:JsonIgnore
    override val user: jetbrains.exodus.entitystore.Entity
        get() = profile.getUser()

    /**
     * The lambda resolves `profile` at access time, so these delegates see a `profile` assigned
     * after construction.
     */
    var suggestBatchSilentApply: Boolean by delegateTo(jetbrains.charisma.plugins.GeneralUserProfile::isSuggestBatchSilentApply, jetbrains.charisma.plugins.GeneralUserProfile::setSuggestBatchSilentApply) { profile }

    var trackOnlineStatus: Boolean by delegateTo(jetbrains.charisma.plugins.GeneralUserProfile::isTrackOnlineStatus, jetbrains.charisma.plugins.GeneralUserProfile::setTrackOnlineStatus) { profile }

    var useMarkdown: Boolean by delegateTo(jetbrains.charisma.plugins.GeneralUserProfile::isUseMarkdown, jetbrains.charisma.plugins.GeneralUserProfile::setUseMarkdown) { profile }

    var dateFieldFormat: DateFormatDescriptor by delegate {
        object : PropertyDelegate<GeneralUserProfile, DateFormatDescriptor>(simple()) {
            override fun getValue(thisRef: GeneralUserProfile, property: KProperty<*>): DateFormatDescriptor {
                return DateFormatDescriptor(profile.getDateFieldFormat())
            }

            override fun setValue(thisRef: GeneralUserProfile, property: KProperty<*>, value: DateFormatDescriptor) {
                // An id with no entry in the formatter map is stored as null rather than rejected,
                // so an unknown format clears the user's setting.
                if (dateFormatter.formatters.containsKey(value.id)) {
                    profile.setDateFieldFormat(value.id)
                } else {
                    profile.setDateFieldFormat(null)
                }
            }
        }
    }

    var timezone: TimeZoneDescriptor by delegate {
        object : PropertyDelegate<GeneralUserProfile, TimeZoneDescriptor>(simple()) {
            /**
             * Only the zone id is carried into the descriptor. A write converts the descriptor
             * back into a `TimeZone` before storing it.
             */
            override fun getValue(thisRef: GeneralUserProfile, property: KProperty<*>): TimeZoneDescriptor =
                    profile.getTimeZone().let { TimeZoneDescriptor(it.id) }

            override fun setValue(thisRef: GeneralUserProfile, property: KProperty<*>, value: TimeZoneDescriptor) =
                    profile.setTimeZone(value.toTimeZone())
        }
    }

    var locale: LocaleDescriptor by delegate {
        object : PropertyDelegate<GeneralUserProfile, LocaleDescriptor>(PropertyMetaData("locale", null)) {
            /**
             * The stored locale's string form is resolved through `localizer`, so the descriptor
             * reflects the localizer's entry for that id rather than the raw locale.
             */
            override fun getValue(thisRef: GeneralUserProfile, property: KProperty<*>) = userProfileService.getGeneralUserProfile(user).locale.toString().let { localeString ->
                LocaleDescriptor(localizer.byLocaleId(localeString))
            }

            override fun setValue(thisRef: GeneralUserProfile, property: KProperty<*>, value: LocaleDescriptor) {
                userProfileService.getGeneralUserProfile(user).apply {
                    // The stored value is the locale of the localizer entry matching the incoming
                    // id, not one built directly from that id.
                    locale = localizer.byLocaleId(value.id).locale
                }
            }
        }
    }

    var searchContext: IssueFolder? by nullableDelegate<_, IssueFolder> {
        object : PropertyDelegate<GeneralUserProfile, IssueFolder?>(simple()) {
            // The stored filter folder is wrapped according to its entity type
            override fun getValue(thisRef: GeneralUserProfile, property: KProperty<*>): IssueFolder? {
                return with(profile) {
                    // The entity type name is matched against the stored names of the tag, saved
                    // query and project implementations. Any other type, or no stored folder,
                    // gives null.
                    when (getFilterFolder()?.type) {
                        XodusDatabase.getName(IssueTagImpl::class.java) ->
                            XodusDatabase.wrap<IssueTag>(IssueTag::class.java, getFilterFolder()!!)
                        XodusDatabase.getName(SavedQueryImpl::class.java) ->
                            XodusDatabase.wrap<SavedQuery>(SavedQuery::class.java, getFilterFolder()!!)
                        XodusDatabase.getName(ProjectImpl::class.java) ->
                            XodusDatabase.wrap<Project>(Project::class.java, getFilterFolder()!!)
                        else -> null
                    }
                }
            }

            override fun setValue(thisRef: GeneralUserProfile, property: KProperty<*>, value: IssueFolder?) {
                // A null value, or one for which `findSecuredOrNull` returns null, clears the
                // stored filter folder. Otherwise the underlying store entity is saved.
                profile.filterFolder = ((value?.findSecuredOrNull() as IssueFolder?)?.entity as jetbrains.exodus.entitystore.Entity?)
            }
        }
    }

    /**
     * Assigns `profile` at once, so the instance is usable without a separate assignment.
     */
    constructor(profile: jetbrains.charisma.plugins.GeneralUserProfile): this() {
        this.profile = profile
    }

    /**
     * Looks up the user's star tag through `starService` and wraps its entity as an `IssueTag`. It
     * is exposed as a single-value resource that is shown only when `canAccess()` passes.
     */
    open val star: IssueTag? by readOnlyDelegate {
        starService.findStar(user.toXd())?.let {
            XodusDatabase.wrap<IssueTag>(IssueTag::class.java, (it as XdEntity).entity)
        }
    }.resource(SingleValueResourceFactory()).filter { _, _ -> canAccess() }

    /**
     * Only the five listed properties are copied, each through `apply` against `that`.
     * `useMarkdown` and `searchContext` are not in this list, so they keep their current values.
     */
    override fun updateFrom(that: Entity) = processChanges {
        listOf(
                GeneralUserProfile::timezone,
                GeneralUserProfile::dateFieldFormat,
                GeneralUserProfile::suggestBatchSilentApply,
                GeneralUserProfile::trackOnlineStatus,
                GeneralUserProfile::locale
        ).forEach { prop ->
            this.apply(that, prop)
        }
    }
}
