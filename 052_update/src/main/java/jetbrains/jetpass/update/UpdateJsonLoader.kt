/*
 * Fetches update-availability JSON as raw bytes from a fixed update endpoint. buildQueryTarget
 * adds license limits, build and uuid as query parameters, and load sends a GET with them, turning
 * any failure into UpdateCheckException.
 */
package jetbrains.jetpass.update

import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MediaType

import jetbrains.ring.license.License

class UpdateJsonLoader(val updateTarget: WebTarget = run {
  val clientBuilder = ClientBuilder.newBuilder()
  /**
   * Jersey reads these timeouts as milliseconds, so connect and read each wait up to 50 seconds.
   */
  clientBuilder.property("jersey.config.client.connectTimeout", 50000)
  clientBuilder.property("jersey.config.client.readTimeout", 50000)
  clientBuilder.build().target("http://update-server.example/hub/update.json")
}) {
  @Throws(UpdateCheckException::class)
  fun load(uuid: String, build: Build, license: License) : ByteArray {
    try {
      return buildQueryTarget(uuid, build, license).request().accept(MediaType.APPLICATION_JSON_TYPE).get(ByteArray::class.java)
    } catch (e: Exception) {
      // The message shows only the base URI, not the query parameters that were added to it.
      throw UpdateCheckException("Cannot load information about update availability. Was trying to download " + updateTarget.uri.toASCIIString(), e)
    }
  }

  fun buildQueryTarget(uuid: String, build: Build, license: License): WebTarget {
    // A limit equal to its type's MAX_VALUE is left out of the query. For example, userCount 25
    // adds u=25, while Int.MAX_VALUE adds no "u" at all.
    return updateTarget.param("u", license.userCount, Int.MAX_VALUE)
      .param("p", license.projectCount, Int.MAX_VALUE)
      .param("exp", license.expirationTime, Long.MAX_VALUE)
      .param("upd", license.upgradeExpirationTime, Long.MAX_VALUE)
      .queryParam("b", build.value)
      .queryParam("uuid", uuid)
  }

  // Widens Int to Long so both overloads share one comparison.
  private fun WebTarget.param(name: String, value: Int, undefinedValue: Int): WebTarget = param(name, value.toLong(), undefinedValue.toLong())

  // Adds the query parameter only when the value is not the "unlimited" marker
  private fun WebTarget.param(name: String, value: Long, undefinedValue: Long): WebTarget {
    return if (value != undefinedValue) queryParam(name, value) else this
  }
}
