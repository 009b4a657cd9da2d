/*
 * Builds links to related hub services as read-only properties; dashboard and project wizard are
 * null when an embedded hub is present.
 */
package jetbrains.youtrack.config

import javax.ws.rs.core.UriBuilder

import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class RingServicesFrontendConfig : SingletonEntity() {
  val dashboard: String? by readOnlyDelegate {
    if (!ringConfig.hasEmbeddedHub()) {
      // When no Dashboard service is discovered, or it lacks a homeUrl, the link becomes hubUrl
      // with a dashboard path segment.
      val dashboard = ringServiceDiscovery.firstByType("Dashboard")
      if (dashboard != null) {
        dashboard.homeUrl ?: UriBuilder.fromPath(ringUrls.hubUrl).path("dashboard").build().toString()
      } else {
        UriBuilder.fromPath(ringUrls.hubUrl).path("dashboard").build().toString()
      }
    } else null
  }

  val projectWizard: String? by readOnlyDelegate {
    if (!ringConfig.hasEmbeddedHub()) {
      val projectWizard = ringServiceDiscovery.firstByType("Project Wizard")
      // Either base, discovered homeUrl or hubUrl, gets a projects segment appended.
      val baseUrl = projectWizard?.homeUrl ?: ringUrls.hubUrl
      UriBuilder.fromPath(baseUrl).path("projects").build().toString()
    } else null
  }

  val slackIntegration: String? by readOnlyDelegate {slackIntegrationService.url}
}
