/*
 * Adapts a stored user's XdUserProfile to DisplayUserProfile, so every getter reads a profile
 * property and every setter writes one directly. The profile is taken from the user once, at
 * construction, and shared by all accessors. Several preferences are stored in the opposite sense
 * to the interface (collapsed, hidden, seen). Their getters and setters negate the value in both
 * directions, so setting a value and reading it back returns the same value. getUser hands back
 * the wrapped user's own entity.
 */
package jetbrains.charisma.user

import jetbrains.charisma.plugins.DisplayUserProfile
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserProfile

/**
 * user.profile is read once, when the instance is built. A profile later assigned to the user is
 * not seen by this instance.
 */
class PersistentDisplayUserProfile(private val user: XdUser) : DisplayUserProfile {

    private val profile: XdUserProfile = user.profile

    /**
     * Negated: the stored flag is exceptionsCollapsed, so a stored false reads as expanded.
     */
    override fun isExceptionsExpanded(): Boolean =
            !profile.exceptionsCollapsed

    override fun isProjectsExpanded(): Boolean =
            profile.projectsExpanded

    override fun isSavedSearchesExpanded(): Boolean =
            profile.savedSearchesExpanded

    override fun isTagsExpanded(): Boolean =
            profile.tagsExpanded

    /**
     * The stored flag is hideEditIssuePreview, so the getter returns true while it is false.
     */
    override fun isShowEditIssuePreview(): Boolean = !profile.hideEditIssuePreview

    override fun isShowSimilarIssues(): Boolean =
            !profile.hideSimilarIssues

    override fun isShowSidebar(): Boolean = !profile.sidebarHidden

    /**
     * Reports true until vcsPromoSeen is set. For example, setShowVcsPromo(false) stores
     * vcsPromoSeen = true, and this then returns false.
     */
    override fun isShowVcsPromo(): Boolean = !profile.vcsPromoSeen

    override fun isFeedSortAsc(): Boolean = profile.feedSortAsc

    override fun isShowPropertiesOnTheLeft(): Boolean = profile.propertiesOnTheLeft

    /**
     * Reads hidePropertiesOnTheLeft negated, while isShowPropertiesOnTheLeft reads
     * propertiesOnTheLeft directly. These are two separate stored properties.
     */
    override fun isShowProperties(): Boolean = !profile.hidePropertiesOnTheLeft

    override fun isShowReviewsInActivityStream(): Boolean = profile.showReviewsInActivityStream

    override fun isShowVcsChangesInActivityStream(): Boolean = profile.showVcsChangesInActivityStream

    override fun isShowWorkItemsInActivityStream(): Boolean = profile.showWorkItemsInActivityStream

    override fun isShowCommentsInActivityStream(): Boolean = profile.showCommentsInActivityStream

    override fun isExpandChangesInActivityStream(): Boolean = profile.expandChangesInActivityStream

    override fun isNaturalCommentsOrder(): Boolean = profile.naturalCommentsOrder

    /**
     * Nullable, unlike the in-memory profile, which always holds a theme string.
     */
    override fun getUiTheme(): String? = profile.uiTheme

    override fun isDistractionFreeMode(): Boolean = profile.distractionFreeMode

    override fun isUseNewFsi(): Boolean = profile.useNewFsi

    /**
     * Inverse of isExceptionsExpanded: passing true stores exceptionsCollapsed = false.
     */
    override fun setExceptionsExpanded(exceptionsExpanded: Boolean) {
        profile.exceptionsCollapsed = !exceptionsExpanded
    }

    override fun setProjectsExpanded(projectsExpanded: Boolean) {
        profile.projectsExpanded = projectsExpanded
    }

    override fun setSavedSearchesExpanded(savedSearchesExpanded: Boolean) {
        profile.savedSearchesExpanded = savedSearchesExpanded
    }

    override fun setTagsExpanded(tagsExpanded: Boolean) {
        profile.tagsExpanded = tagsExpanded
    }

    override fun setShowEditIssuePreview(showEditIssuePreview: Boolean) {
        profile.hideEditIssuePreview = !showEditIssuePreview
    }

    override fun setShowSimilarIssues(showSimilarIssues: Boolean) {
        profile.hideSimilarIssues = !showSimilarIssues
    }

    /**
     * Stored as sidebarHidden, so setShowSidebar(true) writes false.
     */
    override fun setShowSidebar(show: Boolean) {
        profile.sidebarHidden = !show
    }

    override fun setShowVcsPromo(showVcsPromo: Boolean) {
        profile.vcsPromoSeen = !showVcsPromo
    }

    override fun setFeedSortAsc(feedSortAsc: Boolean) {
        profile.feedSortAsc = feedSortAsc
    }

    override fun setShowPropertiesOnTheLeft(showPropertiesOnTheLeft: Boolean) {
        profile.propertiesOnTheLeft = showPropertiesOnTheLeft
    }

    /**
     * Writes hidePropertiesOnTheLeft, not propertiesOnTheLeft. Only setShowPropertiesOnTheLeft
     * changes the latter.
     */
    override fun setShowProperties(showProperties: Boolean) {
        profile.hidePropertiesOnTheLeft = !showProperties
    }

    override fun setUiTheme(uiTheme: String) {
        profile.uiTheme = uiTheme
    }

    override fun setDistractionFreeMode(distractionFreeMode: Boolean) {
        profile.distractionFreeMode = distractionFreeMode
    }

    override fun setShowReviewsInActivityStream(isShowReviewsInActivityStream: Boolean) {
        profile.showReviewsInActivityStream = isShowReviewsInActivityStream
    }

    override fun setShowVcsChangesInActivityStream(showVcsChangesInActivityStream: Boolean) {
        profile.showVcsChangesInActivityStream = showVcsChangesInActivityStream
    }

    override fun setShowWorkItemsInActivityStream(showWorkItemsInActivityStream: Boolean) {
        profile.showWorkItemsInActivityStream = showWorkItemsInActivityStream
    }

    override fun setShowCommentsInActivityStream(showCommentsInActivityStream: Boolean) {
        profile.showCommentsInActivityStream = showCommentsInActivityStream
    }

    override fun setExpandChangesInActivityStream(expandChangesInActivityStream: Boolean) {
        profile.expandChangesInActivityStream = expandChangesInActivityStream
    }

    override fun setNaturalCommentsOrder(naturalCommentsOrder: Boolean) {
        profile.naturalCommentsOrder = naturalCommentsOrder
    }

    override fun setUseNewFsi(useNewFsi: Boolean) {
        profile.useNewFsi = useNewFsi
    }

    override fun isLinksPanelExpanded(): Boolean {
        return profile.linksPanelExpanded
    }

    override fun setLinksPanelExpanded(expanded: Boolean) {
        profile.linksPanelExpanded = expanded
    }

    /**
     * Returns the entity behind the wrapped XdUser, not the profile entity.
     */
    override fun getUser(): Entity {
        return user.entity
    }

}
