package jetbrains.jetpass.client.accounts

import com.intellij.hub.auth.oauth2.consumer.TokenHolder
import jetbrains.jetpass.client.hub.HubClient

/**
 * Account clients bound for good to one service address and one token holder.
 */
class ImmutableAccountsClient(hubClient: HubClient, holder: TokenHolder<*>?) : BaseAccountsClient(hubClient, holder)
