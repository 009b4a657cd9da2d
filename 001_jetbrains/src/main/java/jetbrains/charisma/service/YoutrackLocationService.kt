/*
 * Builds the application's base path and absolute URLs from the current HTTP request, or from the
 * notifications config base URL when no request is being processed.
 */
package jetbrains.charisma.service

import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service
import webr.framework.controller.BaseApplication

@Service
class YoutrackLocationService {

    val contextPath: String
        get() = if (BaseApplication.isInsideRequestProcessing()) {
            val request = BaseApplication.getRequest()
            request.contextPath
        } else {
            URL((notificationsConfig.toXd<XdNotificationsConfig>()).baseUrl).path
        }

    fun getAbsolutePath(): String {
        return if (BaseApplication.isInsideRequestProcessing()) {
            val request = BaseApplication.getRequest()
            request.scheme + "://" + request.serverName + ':' + request.serverPort + request.contextPath
        } else {
            notificationsConfig.toXd<XdNotificationsConfig>().baseUrl
                ?: throw IllegalStateException("Application base url should not be null")
        }
    }

    fun getAbsoluteUrlWithAuth(relativeUrl: String): String {
        // The relative URL is percent-encoded into the state parameter, so "/issue/A-1" becomes
        // "%2Fissue%2FA-1".
        return getAbsolutePath() + "/oauth?state=" + URLEncoder.encode(relativeUrl, StandardCharsets.UTF_8.displayName())
    }
}
