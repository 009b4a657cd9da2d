/*
 * Exposes a POST endpoint at testEmail that applies the submitted settings to the held
 * EmailSettings value and passes the request to sendEmail, which answers the suspended response
 * asynchronously.
 */
package jetbrains.charisma.persistent.globalSettings

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context

import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources

import org.glassfish.jersey.server.ContainerRequest

open class EmailSettingsResource(emailSettings: EmailSettings) : SingleValueWithSubResources<EmailSettings>(emailSettings) {

    @POST
    @Path("testEmail")
    fun sendTestEmail(@Suspended response: AsyncResponse, testData: EmailTestData, @Context request : ContainerRequest) {
        // Updates the held value from the submitted settings, then points testData at that value,
        // so sendEmail reads the stored settings with the submitted changes applied.
        value.updateFrom(testData.settings)
        testData.settings = value

        sendEmail(response, testData, request);
    }
}
