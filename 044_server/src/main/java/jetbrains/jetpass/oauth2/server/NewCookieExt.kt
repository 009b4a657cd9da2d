/*
 * Extends the JAX-RS NewCookie so that its string form also carries an Expires date and an
 * optional HttpOnly flag. The value goes through urlEncode before it reaches the parent.
 */
package jetbrains.jetpass.oauth2.server

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.ws.rs.core.NewCookie

class NewCookieExt(name: String,
                   value: String,
                   path: String,
                   maxAge: Int,
                   secure: Boolean,
                   private val httpOnly: Boolean) : NewCookie(name, value.urlEncode(), path, null, null, maxAge, secure) {

  companion object {
    private val GMT_TZ = TimeZone.getTimeZone("GMT")

    private val COOKIE_DATE_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss zzz"

    val SESSION_COOKIE = -1

    val REMOVE_COOKIE = 0
  }

  /**
   * Fixed at construction: 3600 gives now plus 3,600,000 ms, and REMOVE_COOKIE gives the epoch,
   * which is already past.
   */
  private val expires: Date = Date(if (maxAge == REMOVE_COOKIE) 0L else System.currentTimeMillis() + maxAge * 1000L)

  override fun toString(): String {
    val sb = StringBuilder(super.toString())
    // Without Expires the browser treats the cookie as lasting only for the session.
    if (maxAge != SESSION_COOKIE) {
      // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
      val dateFormat = SimpleDateFormat(COOKIE_DATE_FORMAT, Locale.ROOT)
      dateFormat.timeZone = GMT_TZ
      sb.append(";Expires=").append(dateFormat.format(expires))
    }
    if (httpOnly) {
      sb.append(";HttpOnly")
    }

    return sb.toString()
  }
}
