/*
 * Turns the update JSON bytes into a list of Product, ignoring JSON fields Product lacks, and
 * wraps any failure in UpdateCheckException.
 */
package jetbrains.jetpass.update

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class UpdateJsonParser {

  val mapper = ObjectMapper().apply { configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false) }

  @Throws(UpdateCheckException::class)
  fun parse(input: ByteArray) : List<Product> {
    try {
      // The TypeReference keeps the Product element type, which the generic List would otherwise
      // lose.
      return mapper.readValue<List<Product>>(input, object : TypeReference<List<Product>>() {})
    } catch (e: Exception) {
      throw UpdateCheckException("Cannot parse information about update availability. Was trying to parse " + String(input), e)
    }
  }
}
