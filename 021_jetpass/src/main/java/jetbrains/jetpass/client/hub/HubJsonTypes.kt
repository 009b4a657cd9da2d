package jetbrains.jetpass.client.hub

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json.ClientCertificateAuthModuleJSON

/**
 * The JSON classes that subclass another JSON of the service and are told apart by their "type"
 * property: the readers must know them to read a base-typed value as the subclass it is.
 */
val INHERITED_JSONS: List<Class<*>> = listOf(
        ClientCertificateAuthModuleJSON::class.java
)

/**
 * Lets the mapper read the [INHERITED_JSONS] subclasses by their type names.
 */
fun registerHubSubtypes(mapper: ObjectMapper) {
    mapper.registerSubtypes(*INHERITED_JSONS.toTypedArray())
}
