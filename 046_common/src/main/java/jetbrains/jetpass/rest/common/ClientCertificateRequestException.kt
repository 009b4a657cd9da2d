package jetbrains.jetpass.rest.common

/**
 * The client certificate could not be taken from the request. [fullMessage] adds the cause's
 * message, if any.
 */
open class ClientCertificateRequestException(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {

    val fullMessage: String
        get() = cause?.message?.let { "$message: $it" } ?: message.orEmpty()

    /**
     * The request carries no certificate in the header.
     */
    class ClientCertificateRequestHeaderEmptyException(headerName: String) :
        ClientCertificateRequestException("The client certificate header \"$headerName\" is empty")

    /**
     * A certificate is accepted only from a request that came over HTTPS.
     */
    class ClientCertificateRequestNoHttpsException :
        ClientCertificateRequestException("Client certificate authentication requires HTTPS")
}
