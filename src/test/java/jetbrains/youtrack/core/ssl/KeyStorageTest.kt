/*
 * Before each test, a fresh entity store is opened in a temporary folder, the persistent classes
 * found where XdKeyStorage was loaded from are registered, and the three Impl classes are run. The
 * test builds a PKCS12 file in memory holding one self-signed RSA key. It imports that file in one
 * transaction and reads it back in a second, so the stored entry is checked after the importing
 * transaction has ended. Finally a JSSE key manager built on the storage's key store is wrapped in
 * YouTrackKeyManager, and the test checks which alias and key it presents.
 */
package jetbrains.youtrack.core.ssl

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.PersistentEntityStores
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.initMetaData
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.X509KeyManager

/** An SSL client key imported from a key store file is kept in the database and presented under its alias. */
class KeyStorageTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var store: TransientEntityStoreImpl

    @Before
    fun openStore() {
        store = TransientEntityStoreImpl(PersistentEntityStores.newInstance(tmp.newFolder()), null)
        // initMetaData reads XdModel.hierarchy as it is at the moment of the call, so the scan has
        // to come first or the Xd classes would have no metadata.
        XdModel.scanURLs("classes", arrayOf(XdKeyStorage::class.java.protectionDomain.codeSource.location))
        initMetaData(XdModel.hierarchy, store)
        StorageImpl().run()
        KeyStorageImpl().run()
        StorageEntryImpl().run()
    }

    @After
    fun closeStore() = store.close()

    @Test
    fun importedKeyIsStoredAndPresentedUnderItsAliasOnly() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=client.localhost")
        // Issuer and subject are the same name, so the certificate is self-signed, with serial 1.
        // It is valid from now for 86,400,000 ms, which is one day.
        val certificate = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000), name, keys.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)))
        // load(null, null) makes an empty key store; KeyStore throws KeyStoreException on
        // setKeyEntry until it is loaded. The key and the file are both protected by "pw".
        val file = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("client", keys.private, "pw".toCharArray(), arrayOf(certificate))
        }.let { ks -> ByteArrayOutputStream().also { ks.store(it, "pw".toCharArray()) }.toByteArray() }

        store.transactional {
            val storage = XdModel.toXd<XdKeyStorage>(KeyStorageImpl.constructor())
            // Three imports of the same file. The first gives one entry named after the alias
            // "client". A wrong password gives an empty list, not an exception. Importing the
            // alias a second time is expected to throw.
            assertEquals(listOf("client"), storage.importKeyStore(file.inputStream(), "pw", null).map { it.name })
            assertTrue(storage.importKeyStore(file.inputStream(), "wrong", null).isEmpty())
            assertThrows(IllegalArgumentException::class.java) { storage.importKeyStore(file.inputStream(), "pw", null) }
        }

        store.transactional {
            // single() fails on zero or several results, so this also proves that the failed and
            // repeated imports added no storage and no entry.
            val entry = XdKeyStorage.all().toList().single().entries.toList().single()
            assertEquals(certificate, entry.certificate)
            assertArrayEquals(keys.private.encoded, entry.key.encoded)

            // The storage's key store is opened with StorageImpl.DEFAULT_PASSWORD_CHARS, not with
            // "pw", so the import must store the key under that password.
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                    .apply { init(entry.storage.store, StorageImpl.DEFAULT_PASSWORD_CHARS) }.keyManagers
            val manager = YouTrackKeyManager(managers.single() as X509KeyManager, entry)
            // With key type RSA and no issuers or socket, the wrapper picks the stored alias. Any
            // alias other than the entry's is expected to be rejected with
            // IllegalArgumentException.
            assertEquals("client", manager.chooseClientAlias(arrayOf("RSA"), null, null))
            assertArrayEquals(keys.private.encoded, manager.getPrivateKey("client").encoded)
            assertThrows(IllegalArgumentException::class.java) { manager.getCertificateChain("other") }
        }
    }
}
