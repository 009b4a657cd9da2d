package jetbrains.jetpass.client.accounts

import com.intellij.hub.auth.oauth2.consumer.TokenHolder
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.hub.HubClient
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow
import jetbrains.jetpass.rest.dto.UserJSON

/**
 * The clients of the service's account collections, all at the REST API root of [hubClient] and
 * authenticated by [holder] (anonymous when it is null).
 */
abstract class BaseAccountsClient(val hubClient: HubClient, private val holder: TokenHolder<*>?) {

    /**
     * The OAuth 2.0 flow the requests are authenticated with, or null when the client has no
     * token holder or holds a token another way.
     */
    val tokenHolder: OAuth2TokenFlow?
        get() = holder as? OAuth2TokenFlow

    /**
     * The id of the service this client acts as, taken from its OAuth 2.0 flow.
     */
    val clientServiceId: String?
        get() = tokenHolder?.clientServiceId

    fun getUserClient(): UserClient = UserClient(hubClient.rootResource, holder)

    /**
     * The guest user of the service, or null when the service answers none.
     */
    fun getGuest(partial: FieldPartial<Partial.User>?): UserJSON? = getUserClient().guest(partial)
}
