/*
 * Builds and reads an encrypted cookie value. Encoder joins a CookieData's issue time, session
 * marker and base64 details with dots, then encrypts that text with AES under a key derived from a
 * secret. It puts the base64 details in plain form before the ciphertext. getDecoder splits such a
 * value into the plain details and the cipher bytes. Decoder then decrypts them with the same
 * secret, parses the inner text and rejects any result whose details differ from the plain prefix.
 * CookieData derives its expiry from the issue time and the session or remember-me interval in its
 * MaxAgeInfo.
 */
package jetbrains.jetpass.oauth2.server

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.security.SignatureException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.xml.bind.DatatypeConverter
import jetbrains.exodus.core.crypto.MessageDigestUtil
import mu.KLogging
import org.apache.commons.lang.RandomStringUtils
import org.joda.time.DateTime
import org.joda.time.Seconds

abstract class CookieHandler {

  companion object : KLogging() {

    /**
     * Sixteen random letters and digits, drawn once when the class loads, so values encrypted with
     * it cannot be decoded after the class is loaded again.
     */
    val GUEST_SECRET: String = RandomStringUtils.random(16, 0, 0, true, true, null, SecureRandom())

    private const val DELIMITER = '.'
    private const val SPLIT_PATTERN = "\\."
    private const val SESSION = "session"

    fun getDecoder(data: String): Decoder? {
      // Base64 never contains a dot, so only the separator splits here. Trailing empty parts are
      // dropped, so "abc." yields one part and returns null.
      val bits = data.split(SPLIT_PATTERN.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
      if (bits.size == 2) {
        return Decoder(String(DatatypeConverter.parseBase64Binary(bits[0]), Charsets.UTF_8),
            DatatypeConverter.parseBase64Binary(bits[1]))
      } else {
        logger.warn { "Invalid cookie value \"$data\"" }
        return null
      }
    }

    fun getEncoder(data: CookieData): Encoder {
      return Encoder(data.details, data)
    }
  }

  /**
   * Decoder hands this to every CookieData it parses, so set it before decoding to get the
   * intended intervals.
   */
  var maxAgeInfo: MaxAgeInfo = PersistentMaxAgeInfo()

  fun initCipher(mode: Int, secret: String): Cipher {
    try {
      val result = Cipher.getInstance("AES/ECB/PKCS5Padding")
      logger.trace { "Algorithm: ${result.algorithm}" }
      // The MD5 digest is always 16 bytes, giving a 128-bit AES key whatever the secret's length.
      val ks = SecretKeySpec(MessageDigestUtil.MD5(secret.toByteArray(Charsets.UTF_8)), "AES")
      result.init(mode, ks)
      return result
    } catch (ex: GeneralSecurityException) {
      throw RuntimeException("Failed to init cipher", ex)
    }
  }

  // Layout: <issued>.<"session" or empty>.<base64 details>
  protected fun encode(cookie: CookieData): String {
    val builder = StringBuilder(cookie.issued.toString())
    // A non-session cookie leaves the middle part empty, e.g. issued 1000, details "x" gives
    // "1000..eA==". That still splits into three parts, because only trailing empties are dropped.
    builder.append(DELIMITER).append(if (cookie.session) SESSION else "")
    builder.append(DELIMITER).append(DatatypeConverter.printBase64Binary(cookie.details.toByteArray(Charsets.UTF_8)))

    return builder.toString()
  }

  @Throws(SignatureException::class)
  protected fun decode(data: String, maxAgeInfo: MaxAgeInfo): CookieData {
    val split = data.split(SPLIT_PATTERN.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    if (split.size != 3) {
      // SignatureException is a GeneralSecurityException, so Decoder.decode turns a wrong part
      // count into a null result.
      throw SignatureException("Incorrect block padding. Expected: 3, but was: " + split.size)
    }

    // A non-numeric first part throws NumberFormatException, which Decoder.decode's
    // GeneralSecurityException handler does not catch.
    val issued = split[0].toLong()
    val session = SESSION == split[1]
    val details = String(DatatypeConverter.parseBase64Binary(split[2]), Charsets.UTF_8)
    return CookieData(session, details, maxAgeInfo, issued)
  }

  class Decoder(val detailsUUID: String, private val data: ByteArray) : CookieHandler() {

    fun decode(secret: String): CookieData? {
      val cipher = initCipher(Cipher.DECRYPT_MODE, secret)
      try {
        logger.trace { "Data length to decode: ${data.size}" }
        val decrypt = cipher.doFinal(data)
        val decoded = decode(String(decrypt, Charsets.UTF_8), maxAgeInfo)
        // The decrypted details must equal the plain prefix from getDecoder. Otherwise the
        // ciphertext was not issued with this prefix, and null is returned.
        if (decoded.details != detailsUUID) {
          logger.error { "Secret was compromised for details: $detailsUUID" }
          return null
        }
        return decoded
      } catch (ex: GeneralSecurityException) {
        // The stack trace is logged only when trace logging is on.
        if (logger.isTraceEnabled) {
          logger.info(ex) { "Failed to decode cookie data. ${ex.message}" }
        } else {
          logger.info { "Failed to decode cookie data. ${ex.message}" }
        }
        return null
      }
    }
  }

  class Encoder(val detailsUUID: String, private val data: CookieData) : CookieHandler() {
    fun encode(secret: String): String {
      val cipher = initCipher(Cipher.ENCRYPT_MODE, secret)
      try {
        val encrypt = cipher.doFinal(encode(data).toByteArray(Charsets.UTF_8))
        logger.trace { "Data length encoded result: ${encrypt.size}" }
        // The result has the form base64(details).base64(ciphertext), the form getDecoder splits
        // apart.
        return DatatypeConverter.printBase64Binary(detailsUUID.toByteArray(Charsets.UTF_8)) + DELIMITER + DatatypeConverter.printBase64Binary(encrypt)
      } catch (ex: GeneralSecurityException) {
        throw RuntimeException("Failed to encode cookie", ex)
      }
    }
  }

  class CookieData(val session: Boolean, val details: String, val maxAgeInfo: MaxAgeInfo, val issued: Long = System.currentTimeMillis()) {

    val maxAge: Seconds
      get() = Seconds.seconds(if (session) maxAgeInfo.sessionInterval else maxAgeInfo.rememberMeInterval)

    val expiration: DateTime
      get() = DateTime(issued).plus(maxAge)

    val isExpired: Boolean
      get() = DateTime(System.currentTimeMillis()).isAfter(expiration)

    /**
     * maxAgeInfo is left out, and hashCode uses the same three fields, so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is CookieData) return false

      if (session != other.session) return false
      if (details != other.details) return false
      if (issued != other.issued) return false

      return true
    }

    override fun hashCode(): Int {
      var result = session.hashCode()
      result = 31 * result + details.hashCode()
      result = 31 * result + issued.hashCode()
      return result
    }
  }
}
