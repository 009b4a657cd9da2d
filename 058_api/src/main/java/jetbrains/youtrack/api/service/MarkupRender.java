/*
 * Builder for rendering markup: every option method returns a MarkupRender, so options chain
 * before render; removeMarkup strips markup from content.
 */
package jetbrains.youtrack.api.service;

import jetbrains.exodus.entitystore.Entity;

public interface MarkupRender {
    MarkupRender noJs();
    MarkupRender noCSS();
    MarkupRender absoluteLinks();
    MarkupRender markdown(boolean isApply);
    MarkupRender expandStacktraces(boolean isExpand);
    MarkupRender useSettingFromCurrentUserProfile();
    MarkupRender contextIssue(Entity issue);
    String render(String origin);
    String removeMarkup(String content);
}
