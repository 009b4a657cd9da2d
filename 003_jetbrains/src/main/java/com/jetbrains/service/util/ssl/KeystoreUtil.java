/*
 * Loads keystores from files and saves them back, and joins the JVM's default key and trust
 * managers with managers built from extra keystores into composite managers and then an
 * SSLContext. Data flows from service properties (path and password) through buildSSLContext,
 * which loads the keystore via loadKeyStore and loadToExistingKeyStore, builds both composites,
 * and initializes the context. A missing keystore file yields an empty keystore, not an error. All
 * methods are static and share no state.
 */
package com.jetbrains.service.util.ssl;

import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.properties.ServiceConfigurationHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeystoreUtil {

  @NotNull
  public static KeyStore loadKeyStore(@NotNull String keyStorePathAsString, @Nullable String storePassword) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    // Converts the string with Paths.get, which throws InvalidPathException for a string that is
    // not a valid path on this platform.
    return loadKeyStore(Paths.get(keyStorePathAsString), storePassword);
  }

  @NotNull
  public static KeyStore loadKeyStore(@NotNull Path keyStorePath, @Nullable String storePassword) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    // The store type is the platform default type, the same type each load here uses.
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    loadToExistingKeyStore(keyStore, keyStorePath, storePassword);
    return keyStore;
  }

  /**
   * Tries to update given {@code keyStore} with data from {@code keyStorePath} file
   * If there's no such file under {@code keyStorePath}
   * then no exception thrown and {@code keyStore} is initialized as an empty one
   *
   * @param keyStore      keyStore object to be updated
   * @param keyStorePath  path to the keystore data
   * @param storePassword keystore password
   * @throws IOException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   */
  public static void loadToExistingKeyStore(@NotNull KeyStore keyStore, @NotNull Path keyStorePath, @Nullable String storePassword) throws IOException, NoSuchAlgorithmException, CertificateException {
    // Only an absent path takes this branch; a path that exists but is a directory or unreadable
    // reaches FileInputStream and fails with an IOException.
    if (!Files.exists(keyStorePath)) {
      keyStore.load(null, null); //signal for method users that they should use the keyStore object as a new one
    } else {
      try (FileInputStream fis = new FileInputStream(keyStorePath.toFile())) {
        // A null password is passed to load as null, not as an empty array.
        char[] password = storePassword != null ? storePassword.toCharArray() : null;
        keyStore.load(fis, password);
      }
    }
  }

  public static void saveKeyStore(@NotNull KeyStore keyStore, @NotNull String keyStorePathAsString, @Nullable String storePassword) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    saveKeyStore(keyStore, Paths.get(keyStorePathAsString), storePassword);
  }

  public static void saveKeyStore(@NotNull KeyStore keyStore, @NotNull Path keyStorePath, @Nullable String storePassword) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    // getParent is null for a bare file name such as "store.jks", which is then written relative
    // to the working directory.
    Path keystoreParentPath = keyStorePath.getParent();
    if (keystoreParentPath != null && Files.notExists(keystoreParentPath)) {
      // createDirectories creates every missing ancestor.
      Files.createDirectories(keystoreParentPath);
    }

    char[] password = storePassword != null ? storePassword.toCharArray() : null;
    // FileOutputStream truncates any existing file before store writes the new contents.
    try (FileOutputStream out = new FileOutputStream(keyStorePath.toFile())) {
      keyStore.store(out, password);
    }
  }

  @NotNull
  public static CompositeX509TrustManager buildCompositeTrustManager(@NotNull KeyStore[] keyStores) throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
    ArrayList<X509TrustManager> managers = new ArrayList<X509TrustManager>();
    String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
    // A null keystore makes the factory fall back to the JVM's default trust store, so
    // certificates trusted by the JVM stay trusted.
    X509TrustManager jvmTrustManager = getTrustManager(defaultAlgorithm, null);
    managers.add(jvmTrustManager);

    // Null entries are skipped, and each other store gets a SunX509 manager regardless of the
    // default algorithm; for example buildSSLContext passes {store, null}, giving two managers:
    // the JVM one and the store's.
    for (KeyStore keyStore : keyStores) {
      if (keyStore != null) {
        managers.add(getTrustManager("SunX509", keyStore));
      }
    }

    return new CompositeX509TrustManager(managers.toArray(new X509TrustManager[managers.size()]));
  }

  @NotNull
  public static CompositeX509KeyManager buildCompositeKeyManager(@Nullable KeyStore additionalKeyStore, @Nullable String additionalHubKeyPassword, @Nullable KeyStore temporaryKeyStore) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, IOException, CertificateException {
    ArrayList<X509KeyManager> managers = new ArrayList<X509KeyManager>();
    String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
    // The first manager comes from the default algorithm with no keystore and no password; any
    // temporary and additional managers follow it in that order.
    X509KeyManager jvmKeyManager = getKeyManager(defaultAlgorithm, null, null);
    managers.add(jvmKeyManager);

    if (temporaryKeyStore != null) {
      // The temporary store is opened with the additional store's key password, and is added even
      // when that password is null.
      managers.add(getKeyManager("SunX509", temporaryKeyStore, additionalHubKeyPassword));
    }

    // The additional store is used only when both it and its password are given.
    if (additionalKeyStore != null && additionalHubKeyPassword != null) {
      managers.add(getKeyManager("SunX509", additionalKeyStore, additionalHubKeyPassword));
    }

    return new CompositeX509KeyManager(managers.toArray(new X509KeyManager[managers.size()]));
  }

  @Nullable
  public static X509KeyManager getKeyManager(@NotNull String algorithm, @Nullable KeyStore keystore, @Nullable String keyPassword) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
    KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
    char[] password = keyPassword != null ? keyPassword.toCharArray() : null;
    factory.init(keystore, password);
    KeyManager[] keyManagers = factory.getKeyManagers();

    // Returns the first X509 manager the factory produced, or null if none is X509.
    for (KeyManager keyManager : keyManagers) {
      if (keyManager instanceof X509KeyManager) {
        return (X509KeyManager) keyManager;
      }
    }

    return null;
  }

  @Nullable
  public static X509TrustManager getTrustManager(@NotNull String algorithm, @Nullable KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
    factory.init(keystore);
    TrustManager[] trustManagers = factory.getTrustManagers();

    for (TrustManager trustManager : trustManagers) {
      if (trustManager instanceof X509TrustManager) {
        return (X509TrustManager) trustManager;
      }
    }

    return null;
  }

  @NotNull
  public static SSLContext buildSSLContext(@NotNull String additionalKeyStorePath,
                                           @Nullable String additionalKeystorePassword,
                                           @Nullable String additionalKeyStoreKeyEntriesPassword
  ) throws NoSuchAlgorithmException, KeyManagementException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException {
    // If the file is absent this is an empty keystore, so the trust and key managers built from it
    // add nothing.
    KeyStore additionalKeyStore = loadKeyStore(additionalKeyStorePath, additionalKeystorePassword);
    CompositeX509KeyManager compositeX509KeyManager;
    // Without a key-entries password only the JVM key manager is used, though the loaded store
    // still feeds the trust manager below.
    if (additionalKeyStoreKeyEntriesPassword != null) {
      compositeX509KeyManager = KeystoreUtil.buildCompositeKeyManager(additionalKeyStore, additionalKeyStoreKeyEntriesPassword, null);
    } else {
      compositeX509KeyManager = KeystoreUtil.buildCompositeKeyManager(null, null, null);
    }

    CompositeX509TrustManager compositeX509TrustManager =
        KeystoreUtil.buildCompositeTrustManager(
            new KeyStore[]{additionalKeyStore, null});

    // A null SecureRandom in init makes the context use the default randomness source.
    SSLContext context = SSLContext.getInstance("SSL");
    context.init(new KeyManager[]{compositeX509KeyManager}, new TrustManager[]{compositeX509TrustManager}, null);

    return context;
  }

  @Nullable
  public static <T> SSLContext buildSSLContext(@NotNull ServiceConfigurationHelper<T> propertiesHelper, @NotNull T properties) throws NoSuchAlgorithmException, KeyManagementException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException {
    // Without a configured keystore path no context is built and null is returned.
    String additionalKeyStorePath = propertiesHelper.getServiceProperty(properties, BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName());
    if (additionalKeyStorePath != null) {
      String keyStorePassword = propertiesHelper.getServiceProperty(properties, BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
      // The keystore password is reused as the password for the key entries.
      return buildSSLContext(additionalKeyStorePath, keyStorePassword, keyStorePassword);
    } else {
      return null;
    }
  }
}
