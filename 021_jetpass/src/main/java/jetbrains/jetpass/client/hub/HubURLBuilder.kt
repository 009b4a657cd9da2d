package jetbrains.jetpass.client.hub

/**
 * Addresses under the user service's base URL.
 */
class HubURLBuilder(val baseUrl: String)
