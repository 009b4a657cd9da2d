package jetbrains.jetpass.rest.saml.html

import javax.ws.rs.core.CacheControl
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

/**
 * The HTTP-POST binding: an HTML page whose form posts the SAML response (and the relay state, if
 * any) to the service provider as soon as it loads; the button is there for browsers without
 * scripts.
 */
class SAMLHTMLResponse {
    fun build(acsUrl: String, samlResponse: String, relayState: String? = null): Response {
        val relayStateInput = relayState?.let {
            "<input type=\"hidden\" name=\"RelayState\" value=\"${escape(it)}\"/>"
        }.orEmpty()
        val html = """<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>SAML 2.0</title></head>
<body onload="document.forms[0].submit()">
<noscript><p>Your browser does not run scripts: press Continue to proceed.</p></noscript>
<form method="post" action="${escape(acsUrl)}">
<input type="hidden" name="SAMLResponse" value="${escape(samlResponse)}"/>
$relayStateInput
<noscript><input type="submit" value="Continue"/></noscript>
</form>
</body>
</html>
"""
        return Response.ok(html, MediaType.TEXT_HTML_TYPE.withCharset("UTF-8")).noCache().build()
    }

    private fun escape(value: String): String = buildString {
        for (c in value) {
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }
}

/**
 * Forbids caches to keep the response: SAML messages and the redirects that carry their state are
 * good for one use only.
 */
fun Response.ResponseBuilder.noCache(): Response.ResponseBuilder =
        cacheControl(CacheControl().apply {
            isNoCache = true
            isNoStore = true
            isMustRevalidate = true
        }).header("Pragma", "no-cache")
