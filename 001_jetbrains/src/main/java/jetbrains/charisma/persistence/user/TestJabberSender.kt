/*
 * Adds a POST testJabber endpoint to any readable entity resource and sends a test message to the
 * resource user's Jabber account. The entity from doGet is cast to User, so other types fail with
 * a cast error. If it is not the logged-in user, a forbidden error is thrown before any data is
 * built. sendJabber replies through the suspended AsyncResponse.
 */
package jetbrains.charisma.persistence.user

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context

import jetbrains.charisma.persistent.globalSettings.JabberTestData
import jetbrains.charisma.persistent.globalSettings.sendJabber
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.components.ReadEntityComponent
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException

import org.glassfish.jersey.server.ContainerRequest

interface TestJabberSender<Type : DatabaseEntity> : ReadEntityComponent<Type> {

    @Path("testJabber")
    @POST
    fun sendTestJabber(@Suspended response: AsyncResponse, @Context request: ContainerRequest) {
        val user = doGet() as User
        // This compares the underlying entities, so a user can only send a test to themselves.
        if (user.entity != loggedInUser) {
            throw LocalizedForbiddenException("Resources.cant_sent_test_jabber_for_another_user")
        }
        val testData = JabberTestData()
        testData.testJabberAccount = (user).jabberAccountName
        sendJabber(response, testData, request)
    }

}
