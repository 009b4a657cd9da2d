/*
 * Holds one set of display preferences purely in memory, so any value set here lasts only as long
 * as the instance and is not written anywhere. Each preference is a private field behind a plain
 * getter and setter pair from DisplayUserProfile. There is no validation or cross-field logic, so
 * calls may come in any order. The user it reports is the guest entity from userService, fetched
 * on every call. Most fields are @Volatile, so a value set on one thread is seen by readers on
 * another.
 */
package jetbrains.charisma.user

import jetbrains.charisma.plugins.DisplayUserProfile
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity

/**
 * Starting values: every boolean flag is false except useNewFsi, which starts true, and uiTheme
 * starts as "default". A new instance therefore always reports these defaults until a setter is
 * called.
 */
class InMemoryDisplayUserProfile : DisplayUserProfile {
    @Volatile
    private var exceptionsExpanded: Boolean = false
    @Volatile
    private var projectsExpanded = false
    @Volatile
    private var savedSearchesExpanded: Boolean = false
    @Volatile
    private var tagsExpanded: Boolean = false
    @Volatile
    private var showEditIssuePreview = false
    @Volatile
    private var showSimilarIssues = false
    @Volatile
    private var showSideBar = false
    @Volatile
    private var showVcsPromo = false
    @Volatile
    private var feedSortAsc = false
    @Volatile
    private var showPropertiesOnTheLeft = false
    @Volatile
    private var showProperties = false
    @Volatile
    private var distractionFreeMode = false
    @Volatile
    private var naturalCommentsOrder = false
    @Volatile
    private var showCommentsInActivityStream = false
    @Volatile
    private var showWorkItemsInActivityStream = false
    @Volatile
    private var showVcsChangesInActivityStream: Boolean = false
    @Volatile
    private var useNewFsi = true
    @Volatile
    private var linkPanelExpanded: Boolean = false
    @Volatile
    private var expandChangesInActivityStream: Boolean = false
    /**
     * Never null here, because it starts as "default" and the setter takes a non-null String.
     * PersistentDisplayUserProfile.getUiTheme, by contrast, may return null.
     */
    @Volatile
    private var uiTheme: String = "default"
    private var showReviewsInActivityStream = false

    /**
     * Setters in this class only store the value. Nothing is persisted, so a new instance returns
     * to the starting values above.
     */
    override fun isShowVcsChangesInActivityStream(): Boolean {
        return showVcsChangesInActivityStream
    }

    override fun setShowVcsChangesInActivityStream(showVcsChangesInActivityStream: Boolean) {
        this.showVcsChangesInActivityStream = showVcsChangesInActivityStream
    }

    override fun isExceptionsExpanded(): Boolean {
        return exceptionsExpanded
    }

    override fun setExceptionsExpanded(exceptionsExpanded: Boolean) {
        this.exceptionsExpanded = exceptionsExpanded
    }

    override fun isProjectsExpanded(): Boolean {
        return projectsExpanded
    }

    override fun setProjectsExpanded(projectsExpanded: Boolean) {
        this.projectsExpanded = projectsExpanded
    }

    override fun isSavedSearchesExpanded(): Boolean {
        return savedSearchesExpanded
    }

    override fun setSavedSearchesExpanded(savedSearchesExpanded: Boolean) {
        this.savedSearchesExpanded = savedSearchesExpanded
    }

    override fun isTagsExpanded(): Boolean {
        return tagsExpanded
    }

    override fun setTagsExpanded(tagsExpanded: Boolean) {
        this.tagsExpanded = tagsExpanded
    }

    override fun isShowEditIssuePreview(): Boolean {
        return showEditIssuePreview
    }

    override fun setShowEditIssuePreview(showEditIssuePreview: Boolean) {
        this.showEditIssuePreview = showEditIssuePreview
    }

    override fun isShowSimilarIssues(): Boolean {
        return showSimilarIssues
    }

    override fun setShowSimilarIssues(showSimilarIssues: Boolean) {
        this.showSimilarIssues = showSimilarIssues
    }

    override fun isShowSidebar(): Boolean {
        return showSideBar
    }

    override fun setShowSidebar(show: Boolean) {
        this.showSideBar = show
    }

    override fun isShowVcsPromo(): Boolean {
        return showVcsPromo
    }

    override fun setShowVcsPromo(showVcsPromo: Boolean) {
        this.showVcsPromo = showVcsPromo
    }

    override fun isFeedSortAsc(): Boolean {
        return feedSortAsc
    }

    override fun setFeedSortAsc(feedSortAsc: Boolean) {
        this.feedSortAsc = feedSortAsc
    }

    override fun isShowPropertiesOnTheLeft(): Boolean {
        return showPropertiesOnTheLeft
    }

    override fun setShowPropertiesOnTheLeft(showPropertiesOnTheLeft: Boolean) {
        this.showPropertiesOnTheLeft = showPropertiesOnTheLeft
    }

    override fun isShowProperties(): Boolean {
        return showProperties
    }

    override fun setShowProperties(showProperties: Boolean) {
        this.showProperties = showProperties
    }

    override fun getUiTheme(): String {
        return uiTheme
    }

    override fun setUiTheme(uiTheme: String) {
        this.uiTheme = uiTheme
    }

    override fun isDistractionFreeMode(): Boolean {
        return distractionFreeMode
    }

    override fun setDistractionFreeMode(distractionFreeMode: Boolean) {
        this.distractionFreeMode = distractionFreeMode
    }

    override fun isShowReviewsInActivityStream(): Boolean {
        return showReviewsInActivityStream
    }

    override fun setShowReviewsInActivityStream(isShowReviewsInActivityStream: Boolean) {
        this.showReviewsInActivityStream = isShowReviewsInActivityStream
    }

    override fun isShowWorkItemsInActivityStream(): Boolean {
        return showWorkItemsInActivityStream
    }

    override fun setShowWorkItemsInActivityStream(showWorkItemsInActivityStream: Boolean) {
        this.showWorkItemsInActivityStream = showWorkItemsInActivityStream
    }

    override fun isShowCommentsInActivityStream(): Boolean {
        return showCommentsInActivityStream
    }

    override fun setShowCommentsInActivityStream(showCommentsInActivityStream: Boolean) {
        this.showCommentsInActivityStream = showCommentsInActivityStream
    }

    override fun isExpandChangesInActivityStream(): Boolean {
        return expandChangesInActivityStream
    }

    override fun setExpandChangesInActivityStream(expandChangesInActivityStream: Boolean) {
        this.expandChangesInActivityStream = expandChangesInActivityStream
    }

    override fun isNaturalCommentsOrder(): Boolean {
        return naturalCommentsOrder
    }

    override fun setNaturalCommentsOrder(naturalCommentsOrder: Boolean) {
        this.naturalCommentsOrder = naturalCommentsOrder
    }

    /**
     * The getter returns true on a fresh instance, because useNewFsi is the only flag that starts
     * as true.
     */
    override fun isUseNewFsi(): Boolean {
        return useNewFsi
    }

    override fun setUseNewFsi(useNewFsi: Boolean) {
        this.useNewFsi = useNewFsi
    }

    override fun isLinksPanelExpanded(): Boolean {
        return linkPanelExpanded
    }

    override fun setLinksPanelExpanded(linksPannelExpanded: Boolean) {
        this.linkPanelExpanded = linksPannelExpanded
    }

    /**
     * The profile is not tied to a stored user: this returns userService.guest, looked up on each
     * call rather than cached.
     */
    override fun getUser(): Entity {
        return userService.guest
    }
}
