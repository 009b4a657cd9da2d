package com.jetbrains.bundle;

import com.jetbrains.service.util.StatusException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Where an installed bundle keeps its files. The binaries live under the bundle home (the "app"
 * folder of the product home); internal/conf/installation.xml there names the installation type,
 * the configuration folder (conf-location) and the application data root (default-appdata-root):
 * <pre>
 * &lt;installation&gt;
 *   &lt;type&gt;JAR&lt;/type&gt;
 *   &lt;conf-location&gt;/home/user/TrackerData/conf&lt;/conf-location&gt;
 *   &lt;default-appdata-root&gt;/home/user/.tracker&lt;/default-appdata-root&gt;
 * &lt;/installation&gt;
 * </pre>
 * Relative paths there are resolved against the bundle home; without conf-location the
 * configuration folder is the bundle home's conf, without default-appdata-root the data root is the
 * bundle home itself.
 * <p>
 * The constructor fails when installation.xml is missing or unreadable: callers treat that as "no
 * installed binaries". Every path is built from the bundle home as given (not normalized), so paths
 * compare equal to those found by walking the bundle home.
 */
public class BundleEnvironment {
  private static final String INSTALLATION_CONFIG_FILE_NAME = "installation.xml";
  private static final String BUILD_CONFIG_FILE_NAME = "build.properties";
  private static final String BUNDLE_CONFIG_FILE_NAME = "bundle.properties";
  private static final String UPGRADE_PROPERTIES_FILE_NAME = "upgrade.properties";
  private static final String UPLOAD_DIR_NAME = "cert";

  @NotNull
  private final Path myBundleHome;
  @NotNull
  private final Path myConfDir;
  @NotNull
  private final Path myApplicationDataRootDirectory;

  public BundleEnvironment(@NotNull Path bundleHome) {
    myBundleHome = bundleHome;
    Document installationConfig = loadInstallationConfig(getBundleInstallationConfig());
    Path confDir = getPathFromConfig(installationConfig, "conf-location");
    myConfDir = confDir != null ? confDir : bundleHome.resolve("conf");
    Path applicationDataRoot = getPathFromConfig(installationConfig, "default-appdata-root");
    myApplicationDataRootDirectory = applicationDataRoot != null ? applicationDataRoot : bundleHome;
  }

  @NotNull
  public Path getBundleHome() {
    return myBundleHome;
  }

  /**
   * internal/conf/installation.xml in the bundle home. It is kept when the binaries are replaced.
   */
  @NotNull
  public Path getBundleInstallationConfig() {
    return getBundleInternalConfDir().resolve(INSTALLATION_CONFIG_FILE_NAME);
  }

  /**
   * internal/conf/build.properties in the bundle home: bundle.product.version,
   * bundle.product.build and the other BundleBuildPropertyName keys of the installed binaries.
   */
  @NotNull
  public Path getBundleBuildConfig() {
    return getBundleInternalConfDir().resolve(BUILD_CONFIG_FILE_NAME);
  }

  @NotNull
  public Path getConfDir() {
    return myConfDir;
  }

  /**
   * conf/internal: the configuration files the bundle writes itself.
   */
  @NotNull
  public Path getInternalConfDir() {
    return myConfDir.resolve("internal");
  }

  /**
   * conf/internal/bundle.properties: the bundle properties (base-url, listen-port, data-dir, ...).
   */
  @NotNull
  public Path getBundleConfig() {
    return getInternalConfDir().resolve(BUNDLE_CONFIG_FILE_NAME);
  }

  /**
   * conf/internal/upgrade.properties: what the upgrade needs to know about the previous start,
   * e.g. previously-started-product-version.
   */
  @NotNull
  public Path getUpgradePropertiesFile() {
    return getInternalConfDir().resolve(UPGRADE_PROPERTIES_FILE_NAME);
  }

  @NotNull
  public Path getApplicationDataRootDirectory() {
    return myApplicationDataRootDirectory;
  }

  /**
   * The folder for the bundle's own services under a root such as the logs folder:
   * &lt;root&gt;/internal/services.
   */
  @NotNull
  public Path getInternalServicesDir(@NotNull Path root) {
    return root.resolve("internal").resolve("services");
  }

  /**
   * conf/internal/cert/keystore/keystore.jks: the keystore uploaded in the wizard. Its folder holds
   * nothing else, as the wizard empties it before writing.
   */
  @NotNull
  public static Path getUploadKeyStorePath(@NotNull Path confDir) {
    return getUploadDir(confDir).resolve("keystore").resolve("keystore.jks");
  }

  /**
   * conf/internal/cert/pem/private.key; the certificate and its chain are written next to it.
   */
  @NotNull
  public static Path getUploadPrivateKeyPath(@NotNull Path confDir) {
    return getUploadPemDir(confDir).resolve("private.key");
  }

  @NotNull
  public static Path getUploadCertificatePath(@NotNull Path confDir) {
    return getUploadPemDir(confDir).resolve("certificate.crt");
  }

  @NotNull
  public static Path getUploadCertificateChainPath(@NotNull Path confDir) {
    return getUploadPemDir(confDir).resolve("chain.crt");
  }

  @NotNull
  private static Path getUploadDir(@NotNull Path confDir) {
    return confDir.resolve("internal").resolve(UPLOAD_DIR_NAME);
  }

  @NotNull
  private static Path getUploadPemDir(@NotNull Path confDir) {
    return getUploadDir(confDir).resolve("pem");
  }

  @NotNull
  private Path getBundleInternalConfDir() {
    return myBundleHome.resolve("internal").resolve("conf");
  }

  @NotNull
  private static Document loadInstallationConfig(@NotNull Path installationConfig) {
    if (!Files.isReadable(installationConfig)) {
      throw new StatusException("Installation config " + installationConfig + " is not found");
    }
    try (InputStream input = Files.newInputStream(installationConfig)) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
    } catch (IOException | SAXException | ParserConfigurationException e) {
      throw new StatusException("Can not read installation config " + installationConfig + ": " + e.getMessage(), e);
    }
  }

  @Nullable
  private Path getPathFromConfig(@NotNull Document installationConfig, @NotNull String tagName) {
    NodeList nodes = installationConfig.getElementsByTagName(tagName);
    if (nodes.getLength() == 0) {
      return null;
    }
    String value = nodes.item(0).getTextContent().trim();
    if (value.isEmpty()) {
      return null;
    }
    try {
      Path path = Paths.get(value);
      return path.isAbsolute() ? path : myBundleHome.resolve(path);
    } catch (InvalidPathException e) {
      throw new StatusException("Invalid " + tagName + " [" + value + "] in " + getBundleInstallationConfig(), e);
    }
  }
}
