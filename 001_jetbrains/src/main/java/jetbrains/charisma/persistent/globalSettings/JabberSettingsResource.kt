/*
 * Wraps the JabberSettings singleton as a REST resource. Its testJabber endpoint checks the test
 * address and completes the submitted settings from the stored ones. It then saves those settings
 * and passes sendJabber a flag saying whether they differed from what was stored.
 */
package jetbrains.charisma.persistent.globalSettings

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import org.glassfish.jersey.server.ContainerRequest

open class JabberSettingsResource(jabberSettings: JabberSettings) : SingleValueWithSubResources<JabberSettings>(jabberSettings) {

    @POST
    @Path("testJabber")
    fun sendTestJabberMessage(@Suspended response: AsyncResponse, testData: JabberTestData, @Context request: ContainerRequest) {
        // A missing address fails with a field error before the stored settings are touched.
        if (testData.testJabberAccount == null) {
            throw LocalizedFieldException("testJabberAccount", JabberTestData::class.java, "address-is-required",
                    "JabberSettingsResource.test_jabber_address_is_required")
        }
        // Because the password getter is never serialized, clients usually send no password. A
        // null therefore means the stored password is kept.
        if (testData.settings.password == null) {
            testData.settings.password = value.password
        }
        // The bot flag is always taken from the stored settings, so a test request cannot change
        // it.
        testData.settings.isBotEnabled = value.isBotEnabled
        // This comparison must happen before updateFrom copies the submitted values into value.
        val updated = value != testData.settings
        value.updateFrom(testData.settings)
        sendJabber(response, testData, request, updated)
    }

}
