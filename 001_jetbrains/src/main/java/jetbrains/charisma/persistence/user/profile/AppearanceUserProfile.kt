/*
 * Adapts a DisplayUserProfile to the REST layer: each appearance property forwards reads and
 * writes to a getter and setter pair on the wrapped profile, so nothing is stored in this object.
 * The profile must be set, by the secondary constructor or by assignment, before any property or
 * user is read. updateFrom copies incoming values inside processChanges.
 */
package jetbrains.charisma.persistence.user.profile

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.plugins.DisplayUserProfile
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.util.delegateTo

/**
 * The appearance part of a user's profile: how issues, comments and the activity stream are
 * shown, and the UI theme. Every property reads and writes the user's display profile.
 */
open class AppearanceUserProfile() : DelegateProvider<AppearanceUserProfile>(), SecuredUserProfile {
    /**
     * Kept out of JSON. It is lateinit because the no-argument constructor leaves it unset;
     * reading it before assignment throws UninitializedPropertyAccessException.
     */
    @JsonIgnore
    lateinit var profile: DisplayUserProfile

    /**
     * The same for every user's appearance profile.
     */
    override val id: String
        get() = "appearanceProfile"

    /**
     * Taken from the wrapped profile on each read and hidden from JSON, so it needs profile to be
     * set.
     */
    @get:JsonIgnore
    override val user: jetbrains.exodus.entitystore.Entity
        get() = profile.getUser()

    /**
     * The { profile } lambda is evaluated on every access, so a later reassignment of profile is
     * seen by every property.
     */
    var naturalCommentsOrder: Boolean by delegateTo(DisplayUserProfile::isNaturalCommentsOrder, DisplayUserProfile::setNaturalCommentsOrder) { profile }

    var showSimilarIssues: Boolean by delegateTo(DisplayUserProfile::isShowSimilarIssues, DisplayUserProfile::setShowSimilarIssues) { profile }

    var showPropertiesOnTheLeft: Boolean by delegateTo(DisplayUserProfile::isShowPropertiesOnTheLeft, DisplayUserProfile::setShowPropertiesOnTheLeft) { profile }

    var distractionFreeMode: Boolean by delegateTo(DisplayUserProfile::isDistractionFreeMode, DisplayUserProfile::setDistractionFreeMode) { profile }

    var useNewFsi: Boolean by delegateTo(DisplayUserProfile::isUseNewFsi, DisplayUserProfile::setUseNewFsi) { profile }

    var exceptionsExpanded: Boolean by delegateTo(DisplayUserProfile::isExceptionsExpanded, DisplayUserProfile::setExceptionsExpanded) { profile }

    var linksPanelExpanded: Boolean by delegateTo(DisplayUserProfile::isLinksPanelExpanded, DisplayUserProfile::setLinksPanelExpanded) { profile }

    var showCommentsInActivityStream: Boolean by delegateTo(DisplayUserProfile::isShowCommentsInActivityStream, DisplayUserProfile::setShowCommentsInActivityStream) { profile }

    var showWorkItemsInActivityStream: Boolean by delegateTo(DisplayUserProfile::isShowWorkItemsInActivityStream, DisplayUserProfile::setShowWorkItemsInActivityStream) { profile }

    var showVcsChangesInActivityStream: Boolean by delegateTo(DisplayUserProfile::isShowVcsChangesInActivityStream, DisplayUserProfile::setShowVcsChangesInActivityStream) { profile }

    var showReviewsInActivityStream: Boolean by delegateTo(DisplayUserProfile::isShowReviewsInActivityStream, DisplayUserProfile::setShowReviewsInActivityStream) { profile }

    var expandChangesInActivityStream: Boolean by delegateTo(DisplayUserProfile::isExpandChangesInActivityStream, DisplayUserProfile::setExpandChangesInActivityStream) { profile }

    /**
     * The only nullable String property, so it is left out of fields and copied on its own in
     * updateFrom.
     */
    var uiTheme: String? by delegateTo(DisplayUserProfile::getUiTheme, DisplayUserProfile::setUiTheme) { profile }

    /**
     * Used when wrapping an existing display profile; the primary constructor leaves profile for
     * later assignment.
     */
    constructor(profile: DisplayUserProfile) : this() {
        this.profile = profile
    }

    /**
     * Copies every appearance property the incoming entity provides onto the display profile.
     */
    override fun updateFrom(that: Entity) = processChanges {
        // Applies each of the twelve Boolean properties in fields, in list order.
        fields.forEach { this.apply(that, it) }
        // uiTheme is a String?, unlike the Boolean properties fields holds, so it is applied
        // separately.
        this.apply(that, AppearanceUserProfile::uiTheme)
    }

    /**
     * A new Boolean appearance property must also be added to fields, or updateFrom will not copy
     * it.
     */
    companion object {
        val fields = listOf(
                AppearanceUserProfile::naturalCommentsOrder,
                AppearanceUserProfile::showSimilarIssues,
                AppearanceUserProfile::showPropertiesOnTheLeft,
                AppearanceUserProfile::distractionFreeMode,
                AppearanceUserProfile::useNewFsi,
                AppearanceUserProfile::exceptionsExpanded,
                AppearanceUserProfile::linksPanelExpanded,
                AppearanceUserProfile::showCommentsInActivityStream,
                AppearanceUserProfile::showWorkItemsInActivityStream,
                AppearanceUserProfile::showVcsChangesInActivityStream,
                AppearanceUserProfile::showReviewsInActivityStream,
                AppearanceUserProfile::expandChangesInActivityStream
        )
    }
}
