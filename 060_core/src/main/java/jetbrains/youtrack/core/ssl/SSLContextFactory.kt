/*
 * Builds a TLS SSLContext whose key managers come from the key storage entity and whose trust
 * managers merge the JVM default trust material with the trust storage entity. Three local lambdas
 * build the key managers, build the trust managers and merge them, and their results initialise
 * the context together with a fresh SecureRandom.
 */
package jetbrains.youtrack.core.ssl

import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509KeyManager
import javax.net.ssl.X509TrustManager

import jetbrains.exodus.database.TransientEntity
import jetbrains.springframework.configuration.runtime.ServiceLocator

import kotlinx.dnq.toXd

import mu.KLogger
import mu.KLogging

/**
 * These are getters, so each createSSLContext call looks up the beans again and reads the stores
 * as they are at that moment.
 */
private val keyStorage get() = (ServiceLocator.getBean("keyStorage") as TransientEntity).toXd<XdKeyStorage>()
private val trustStorage get() = (ServiceLocator.getBean("trustStorage") as TransientEntity).toXd<XdTrustStorage>()
private val logger: KLogger = KLogging().logger("jetbrains.youtrack.core.ssl")

fun createSSLContext(key: XdStorageEntry? = null): SSLContext {
    // Each X509 key manager is wrapped in YouTrackKeyManager together with the optional entry; any
    // other kind is logged and raises IllegalArgumentException.
    val getKeyManagers: (XdStorageEntry?) -> Array<KeyManager> = { key ->
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStorage.store, StorageImpl.DEFAULT_PASSWORD_CHARS)
        kmf.keyManagers.map { keyManager ->
            (keyManager as? X509KeyManager
                ?: run {
                    val message = "Can not deal with KeyManager of type ${keyManager::class.qualifiedName}";
                    logger.error(message);
                    throw IllegalArgumentException(message)
                })
                .let { YouTrackKeyManager(it, key) }
        }.toTypedArray()
    }
    // Passing a null KeyStore initialises the factory with the JVM default trust store.
    val createTrustManagers: (KeyStore?) -> Array<TrustManager> = {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(it)
        factory.trustManagers ?: emptyArray()
    }
    val getTrustManagers = {
        val globalManagers = createTrustManagers(null)
        val ytManagers = createTrustManagers(trustStorage.store)

        // the default and the YouTrack X509 trust managers are merged into one composite manager
        (globalManagers.asList() + ytManagers.asList())
            .let {
                val x509Managers = it.filterIsInstance(X509TrustManager::class.java)
                // List subtraction leaves only the managers that are not X509.
                val nonX509Managers = it - x509Managers
                // Normally each source yields one X509 manager, so the size is 2 and both are
                // joined in a composite; with one it is used alone, and with none or more than two
                // only non-X509 managers remain.
                when (x509Managers.size) {
                    1 -> nonX509Managers + x509Managers[0]
                    2 -> nonX509Managers + CompositeTrustManager(x509Managers[0], x509Managers[1])
                    else -> nonX509Managers
                }
            }
            .toTypedArray()
    }
    try {
        return SSLContext.getInstance("TLS").also {
            it.init(getKeyManagers(key), getTrustManagers(), SecureRandom())
        }
    } catch (e: GeneralSecurityException) {
        // Any key or trust setup failure reaches callers as an unchecked RuntimeException.
        throw RuntimeException(e)
    }
}
