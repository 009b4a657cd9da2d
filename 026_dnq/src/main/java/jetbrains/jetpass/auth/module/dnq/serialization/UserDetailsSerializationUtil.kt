/*
 * Turns user details to and from JSON with one custom serializer or deserializer, building a fresh
 * ObjectMapper per call with only that handler registered. Jackson I/O failures are rethrown as
 * DataAccessException, labelled with the auth module name.
 */
package jetbrains.jetpass.auth.module.dnq.serialization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer

import java.io.IOException

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.DataAccessException

fun <T> StdSerializer<T>.serialize(userDetails: UserDetails): String {
    val mapper = ObjectMapper()
    val module = SimpleModule()
    // Registered for the type it reports handling, so it is used only when userDetails is of that
    // type.
    module.addSerializer(this.handledType(), this)
    mapper.registerModule(module)
    try {
        return mapper.writeValueAsString(userDetails)
    } catch (ex: IOException) {
        throw DataAccessException("${userDetails.authModule.name} user details serialization error", ex)
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> StdDeserializer<T>.deserialize(jsonUserDetails: String, authModuleName: String): UserDetails {
    val mapper = ObjectMapper()
    val module = SimpleModule()
    module.addDeserializer(this.handledType() as Class<T>, this)
    mapper.registerModule(module)
    try {
        // The result is cast to UserDetails, so the deserializer's handled type has to implement
        // it.
        return mapper.readValue(jsonUserDetails, this.handledType()) as UserDetails
    } catch (ex: IOException) {
        throw DataAccessException("$authModuleName user details deserialization error", ex)
    }
}
