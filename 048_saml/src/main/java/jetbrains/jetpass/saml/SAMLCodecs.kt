package jetbrains.jetpass.saml

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import javax.xml.parsers.DocumentBuilderFactory
import jetbrains.jetpass.xml.unmarshall
import org.opensaml.saml2.core.RequestAbstractType
import org.w3c.dom.Element

/**
 * Reads a SAML request of the HTTP-Redirect binding: Base64, then raw DEFLATE, then XML.
 */
class SAMLRedirectRequestDecoder(private val samlRequest: String) {
    fun decode(): RequestAbstractType = parseSAMLRequest(inflate(decodeBase64(samlRequest)))

    private fun inflate(bytes: ByteArray): ByteArray {
        // The redirect binding deflates without the zlib header and checksum.
        val inflater = Inflater(true)
        try {
            inflater.setInput(bytes)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (!inflater.finished()) {
                val n = inflater.inflate(buffer)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw DataFormatException("Truncated DEFLATE data")
                }
                out.write(buffer, 0, n)
            }
            return out.toByteArray()
        } catch (e: DataFormatException) {
            throw HubSAMLException.cantDeflateRequest(e)
        } finally {
            inflater.end()
        }
    }
}

/**
 * Reads a SAML request of the HTTP-POST binding: Base64, then XML.
 */
class SAMLPostRequestDecoder(private val samlRequest: String) {
    fun decode(): RequestAbstractType = parseSAMLRequest(decodeBase64(samlRequest))
}

/**
 * Encodes a SAML response XML for the HTTP-POST binding (Base64 of its UTF-8 bytes).
 */
class SAMLPostResponseEncoder(private val samlResponse: String) {
    fun encode(): String = Base64.getEncoder().encodeToString(samlResponse.toByteArray(Charsets.UTF_8))
}

private fun decodeBase64(value: String): ByteArray = try {
    // Form and query values may carry line breaks and spaces.
    Base64.getMimeDecoder().decode(value.replace(' ', '+'))
} catch (e: IllegalArgumentException) {
    throw HubSAMLException.cantDecodeBase64Request(e)
}

private fun parseSAMLRequest(xml: ByteArray): RequestAbstractType {
    val element: Element = try {
        DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // A SAML message never needs a DTD; refusing one keeps out external entities.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            isExpandEntityReferences = false
        }.newDocumentBuilder().parse(ByteArrayInputStream(xml)).documentElement
    } catch (e: Exception) {
        throw HubSAMLException.cantParseXMLRequest(e)
    }
    val request = try {
        element.unmarshall()
    } catch (e: Exception) {
        throw HubSAMLException.cantUnmarshallRequest(e)
    }
    return request as? RequestAbstractType
        ?: throw HubSAMLException.cantUnmarshallRequest(IllegalArgumentException("${element.localName} is not a SAML 2.0 request"))
}
