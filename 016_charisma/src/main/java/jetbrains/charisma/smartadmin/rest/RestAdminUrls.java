/*
 * Builds UrlUtil.Url objects for the admin REST resources, and callers convert them with toString.
 * Each method appends its arguments as path elements after fixed admin segments and adds no query
 * parameters.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.url.UrlUtil;

public class RestAdminUrls {

  public static UrlUtil.Url getProjectUrl(String projectID) {
    return UrlUtil.getRestPathUri("admin", "project").addPathElements(projectID).addQueryParameters();
  }

  public static UrlUtil.Url getUserGroupUrl(String groupName) {
    return UrlUtil.getRestPathUri("admin", "group").addPathElements(groupName).addQueryParameters();
  }

  public static UrlUtil.Url getUserUrl(String userLogin) {
    return UrlUtil.getRestPathUri("admin", "user").addPathElements(userLogin).addQueryParameters();
  }

  public static UrlUtil.Url getRoleUrl(String roleName) {
    return UrlUtil.getRestPathUri("admin", "role").addPathElements(roleName).addQueryParameters();
  }

  /**
   * Nests the role under its group: group G and role R yield admin/group/G/role/R.
   */
  public static UrlUtil.Url getUserRoleUrl(String groupName, String roleName) {
    return UrlUtil.getRestPathUri("admin", "group").addPathElements(groupName, "role", roleName).addQueryParameters();
  }

  /**
   * The project id sits in the base path and the field name is appended after customfield, which
   * matches the URL that ProjectCustomFieldRef publishes.
   */
  public static UrlUtil.Url getProjectCustomFieldUrl(String projectId, String fieldName) {
    return UrlUtil.getRestPathUri("admin", "project", projectId, "customfield").addPathElements(fieldName).addQueryParameters();
  }

  public static UrlUtil.Url getCustomFieldUrl(String fieldName) {
    return UrlUtil.getRestPathUri("admin", "customfield", "field").addPathElements(fieldName).addQueryParameters();
  }

  public static UrlUtil.Url getIssueLinkType(String name) {
    return UrlUtil.getRestPathUri("admin", "issueLinkType").addPathElements(name).addQueryParameters();
  }

}
