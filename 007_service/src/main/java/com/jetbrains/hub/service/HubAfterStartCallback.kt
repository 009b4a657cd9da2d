/*
 * Runs after the service has started: it removes the admin and root password entries from
 * service-config.properties and saves the file, then decides whether to synchronize settings. Only
 * when the product name is Hub, a bundledin property exists and the parameters hold a
 * BundlePropertiesService does it register the base URL and backup directory listeners on the
 * shared events multiplexer. Otherwise it logs a warning, or does nothing for other products.
 */
package com.jetbrains.hub.service

import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.service.util.BundleProperty
import com.jetbrains.service.util.ConfiguratorUtils
import com.jetbrains.service.util.contract.callbacks.impl.log4j.AfterStartCallback
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper

import java.io.File

import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.spring.SpringUtils

class HubAfterStartCallback : AfterStartCallback() {
    /**
     * Resolved from the Spring context through a property delegate.
     */
    private val eventsMultiplexer: EventsMultiplexer by SpringUtils.bean()

    override fun doPerform(parameters: MutableMap<String, out Any?>) {
        val configFile = File(getServiceConfigDirectory(parameters), "service-config.properties")
        val properties = ConfiguratorUtils.loadPropertiesFile(configFile)
        HubInternalProperties.ADMIN_PASSWORD.removeServletParameter(properties)
        properties.remove(BundleProperty.ROOT_PASSWORD.prefixedName)
        ConfiguratorUtils.savePropertiesFile(configFile, properties)

        val productName = properties["bundle.product.name"] as? String
        // A missing or non-string name gives false, and the match ignores case, so "HUB" also
        // counts.
        val isHubBundle = productName?.equals("Hub", ignoreCase = true) ?: false
        if (isHubBundle) {
            val helper = PropertiesBasedConfigurationHelper.getHelper()
            // Any value counts, and only the property's absence is treated as a separate process.
            val isHubBundledIn = helper.getServiceProperty(properties, "bundledin") != null
            if (isHubBundledIn) {
                val bundleAPI = parameters["jetbrains.bundle.properties.service"]
                if (bundleAPI is BundlePropertiesService) {
                    val hubContext = helper.getServiceSubContext(properties, "hub")
                    updateBaseUrlOnServiceHomeUrlSettingChange(eventsMultiplexer, bundleAPI, hubContext)
                    updateBackupDirectoryOnBackupSettingsChange(eventsMultiplexer, bundleAPI)
                } else {
                    logger.warn("Cannot find a Ring Bundle API facade instance. Setting changes will not be synchronized")
                }
            } else {
                logger.warn("Hub is running in a separate process. Setting changes will not be synchronized")
            }
        }
    }
}
