/*
 * Declares a user's display preferences. These are mostly boolean flags for expanded sidebar
 * sections, which panels and previews to show, comment ordering, and what the activity stream
 * includes, plus a UI theme string and the owning user. Each flag has a matching is-getter and
 * setter.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface DisplayUserProfile {

  boolean isExceptionsExpanded();

  boolean isProjectsExpanded();

  boolean isSavedSearchesExpanded();

  boolean isTagsExpanded();

  boolean isShowEditIssuePreview();

  boolean isShowSimilarIssues();

  boolean isShowSidebar();

  boolean isShowVcsPromo();

  boolean isFeedSortAsc();

  boolean isShowPropertiesOnTheLeft();

  boolean isShowProperties();

  /**
   * Toggled together with its setter like the other flags; it is not derived from them here.
   */
  boolean isDistractionFreeMode();

  boolean isNaturalCommentsOrder();

  boolean isShowCommentsInActivityStream();

  boolean isShowWorkItemsInActivityStream();

  boolean isShowVcsChangesInActivityStream();

  boolean isShowReviewsInActivityStream();

  boolean isExpandChangesInActivityStream();

  boolean isUseNewFsi();

  boolean isLinksPanelExpanded();

  /**
   * The theme is identified by a plain string; no fixed set of values is declared here.
   */
  String getUiTheme();

  /**
   * The user entity these preferences belong to.
   */
  Entity getUser();

  void setExceptionsExpanded(boolean exceptionsExpanded);

  void setProjectsExpanded(boolean projectsExpanded);

  void setSavedSearchesExpanded(boolean savedSearchesExpanded);

  void setTagsExpanded(boolean tagsExpanded);

  void setShowEditIssuePreview(boolean showEditIssuePreview);

  void setShowSimilarIssues(boolean showSimilarIssues);

  void setShowSidebar(boolean showSidebar);

  void setShowVcsPromo(boolean showVcsPromo);

  void setFeedSortAsc(boolean feedSortAsc);

  void setShowPropertiesOnTheLeft(boolean showPropertiesOnTheLeft);

  void setShowProperties(boolean showProperties);

  void setDistractionFreeMode(boolean distractionFreeMode);

  void setNaturalCommentsOrder(boolean naturalCommentsOrder);

  void setShowCommentsInActivityStream(boolean showCommentsInActivityStream);

  void setShowWorkItemsInActivityStream(boolean showWorkItemsInActivityStream);

  void setShowVcsChangesInActivityStream(boolean showVcsChangesInActivityStream);

  void setShowReviewsInActivityStream(boolean showReviewsInActivityStream);

  void setUiTheme(String uiTheme);

  void setUseNewFsi(boolean useNewFsi);

  void setLinksPanelExpanded(boolean linksPanelExpanded);

  /**
   * Takes a boxed Boolean, unlike the other setters and unlike its own primitive getter.
   */
  void setExpandChangesInActivityStream(Boolean expandChangesInActivityStream);
}
