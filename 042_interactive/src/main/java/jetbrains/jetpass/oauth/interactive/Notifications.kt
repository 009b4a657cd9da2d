package jetbrains.jetpass.oauth.interactive

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URI
import java.net.URLDecoder
import java.util.Base64

import jetbrains.jetpass.notification.FMIcon
import jetbrains.jetpass.notification.FMService
import jetbrains.jetpass.notification.FMUser
import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import org.joda.time.DateTime

private val notificationService: NotificationService by SpringUtils.bean()
private val urlDAO: UrlDAO by SpringUtils.bean()

/**
 * Mails the restore code of the token to [email]: a link to [url] (the page that takes the code),
 * in the name and with the icon of [service], saying when the code expires.
 */
fun XdPasswordRestoreToken.sendCode(email: String, service: XdService, url: URI) {
    val user = this.user
    notificationService.restorePassword(
            FMUser(user.login, user.visibleName ?: user.login, email),
            service.toFMService(),
            DateTime(expires),
            url.toASCIIString())
}

/**
 * Mails the address a link that proves it is the user's: the verify-contact URL with a new code
 * (an earlier mail's code is no longer valid), in the name and with the icon of the user service.
 * The user's profile then tells that the mail was sent. An address of no user gets no mail.
 */
fun XdEmailContact.sendVerification() {
    val user = this.user ?: return
    val code = newVerificationCode()
    notificationService.verifyEmail(
            FMUser(user.login, user.visibleName ?: user.login, email),
            XdRoots.rootService.toFMService(),
            urlDAO.getVerifyContactURL(code).toASCIIString())
    if (user.profile.email == this) {
        user.profile.isEmailVerificationMessageSent = true
    }
}

/** The service as the mail templates show it; only an icon given as a data URI is inlined. */
private fun XdService.toFMService(): FMService =
        FMService(name, homeUrl ?: "", iconURI?.let { dataUriIcon(it) })

/** The icon held in a data URI (data:[<MIME type>][;base64],<data>); null for any other text. */
private fun dataUriIcon(uri: String): FMIcon? {
    val text = uri.trim()
    if (!text.startsWith("data:", ignoreCase = true)) return null
    val comma = text.indexOf(',')
    if (comma < 0) return null
    val header = text.substring("data:".length, comma).split(';')
    val data = text.substring(comma + 1)
    val bytes = try {
        if (header.drop(1).any { it.equals("base64", ignoreCase = true) }) Base64.getMimeDecoder().decode(data)
        else URLDecoder.decode(data, "UTF-8").toByteArray(Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        return null
    }
    return object : FMIcon(header[0].trim().ifEmpty { "text/plain" }) {
        override val inputStream: InputStream get() = ByteArrayInputStream(bytes)
    }
}
