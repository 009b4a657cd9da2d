/*
 * Keeps the bundle's base URL property for the given Hub context in step with the root service
 * home URL. A single listener on root service updates handles two phases: a changed home URL is
 * first passed to validateServiceProperty in the before-constraints callback, then written with
 * setServiceProperty in updatedSync.
 */
package com.jetbrains.hub.service

import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.service.util.BundleProperty

import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.util.hasChanges

fun updateBaseUrlOnServiceHomeUrlSettingChange(
    eventsMultiplexer: EventsMultiplexer,
    bundleAPI: BundlePropertiesService,
    hubContext: String
) {
    // Resolved once at registration, and both the validate and set calls use this prefixed name.
    val baseUriPropertyName = BundleProperty.BASE_URL.prefixedName
    fun validateBaseUrl(rootService: XdRootService) {
        bundleAPI.validateServiceProperty(hubContext, baseUriPropertyName, rootService.homeUrl)
    }
    fun updateBaseUrl(rootService: XdRootService) {
        bundleAPI.setServiceProperty(hubContext, baseUriPropertyName, rootService.homeUrl)
    }
    eventsMultiplexer.addListener(XdRootService, object : XdEntityListener<XdRootService> {
        override fun updatedSyncBeforeConstraints(old: XdRootService, current: XdRootService) {
            if (current.hasChanges(XdRootService::homeUrl)) {
                validateBaseUrl(current)
            }
        }

        override fun updatedSync(old: XdRootService, current: XdRootService) {
            // Edits to other root service fields leave the bundle untouched.
            if (old.hasChanges(XdRootService::homeUrl)) {
                updateBaseUrl(current)
            }
        }
    })
}
