package com.jetbrains.bundle.jar;

import com.jetbrains.bundle.jar.cli.CommandParser;
import com.jetbrains.bundle.jar.cli.command.JarCommand;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.Version;
import com.jetbrains.service.util.logging.JavaUtilLoggingToSlf4jBridge;
import com.jetbrains.service.util.logging.log4j.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point of the bundle jar. It reads jar.properties from the jar root, checks the running
 * Java, then runs the parsed command against the product home.
 */
public class BundleJarMain {
    private static final String JAR_PROPERTIES_FILE_NAME = "jar.properties";
    private static final Map<String, Version> JAVA_VERSION_TO_CLASS_VERSION_MAP;

    static {
        // Maps the Java release named in product.min.java.version.required to the class file
        // version reported in java.class.version, e.g. 1.8 to 52.0. A required release missing
        // here makes checkJavaVersion throw.
        Map<String, Version> tmpMap = new HashMap<>();
        tmpMap.put("1.6", Version.parseVersion("50.0"));
        tmpMap.put("1.7", Version.parseVersion("51.0"));
        tmpMap.put("1.8", Version.parseVersion("52.0"));
        tmpMap.put("1.9", Version.parseVersion("53.0"));

        JAVA_VERSION_TO_CLASS_VERSION_MAP = Collections.unmodifiableMap(tmpMap);
    }

    @NotNull
    private final Properties jarProperties;
    @NotNull
    private final String productName;
    @NotNull
    private final String productVersion;

    public static void main(String[] args) {
        // Set before new BundleJarMain(), so the selector is already in place when the constructor
        // configures logging.
        System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        new BundleJarMain().runCommand(args);
    }

    private BundleJarMain() {
        LoggingUtil.setupConsoleLogging(false);
        JavaUtilLoggingToSlf4jBridge.install();

        // Must come before the mandatory lookups below, which read jarProperties. A missing name
        // or version prints a message and exits with status 0.
        this.jarProperties = loadJarProperties();
        this.productName = getMandatoryJarProperty(JarBuildProperty.PRODUCT_NAME.getName());
        this.productVersion = getMandatoryJarProperty(JarBuildProperty.PRODUCT_VERSION.getName());
    }

    private void runCommand(String[] args) {
        // Checked before the arguments are parsed, so a too-old Java stops with a message first.
        checkJavaVersion();

        CommandParser cliParser = new CommandParser(args, jarProperties);

        JarCommand command = cliParser.getCommand();
        Path productHome = initProductHome();
        // The application lives in the app folder under the product home.
        Path installationHome = productHome.resolve("app");

        command.execute(installationHome, productHome);
    }

    private static Properties loadJarProperties() {
        Properties properties = new Properties();
        try (InputStream freeLicenseFileStream = BundleJarMain.class.getResourceAsStream("/" + JAR_PROPERTIES_FILE_NAME)) {
            if (freeLicenseFileStream == null) throw new IOException("No such resource");
            properties.load(freeLicenseFileStream);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Can't read resource file %s", JAR_PROPERTIES_FILE_NAME), e);
        }

        return properties;
    }

    private Path initProductHome() {
        // -Dproduct.home overrides the default of a dot folder in the user home named after the
        // lowercased product, e.g. Hub gives ~/.hub.
        String productHomeAsString = System.getProperty("product.home");

        Path productHome;
        if (productHomeAsString != null) {
            productHome = Paths.get(productHomeAsString);
        } else {
            productHome = new File(System.getProperty("user.home"), "." + productName.toLowerCase()).toPath();
        }

        System.out.println(String.format("%s %s home folder is [%s]", productName, productVersion, productHome));

        // A non-null result is an error message: it is printed and the JVM exits with status 0.
        String error = SystemUtil.checkFolderIsWritable(productHome.toFile());

        if (error != null) {
            System.out.println(error);
            System.exit(0);
        }

        return productHome;
    }

    private String getMandatoryJarProperty(@NotNull String name) {
        String value = jarProperties.getProperty(name);
        if (value == null) {
            System.out.println(String.format("Mandatory property %s is not found inside jar distributive in file " + JAR_PROPERTIES_FILE_NAME, name));
            System.exit(0);
        }

        return value;
    }

    private void checkJavaVersion() {
        String javaClassVersionAsString = System.getProperty("java.class.version");

        // When java.class.version is absent, the check is skipped and startup continues.
        if (javaClassVersionAsString != null) {
            Version javaClassVersion = Version.parseVersion(javaClassVersionAsString);

            String minimalRequiredJavaVersion =
                    JarBuildProperty.PRODUCT_MINIMAL_JAVA_VERSION_REQUIRED.getMandatoryProperty(jarProperties);

            Version minimalRequiredClassVersion = JAVA_VERSION_TO_CLASS_VERSION_MAP.get(minimalRequiredJavaVersion);

            if (minimalRequiredClassVersion == null) {
                throw new IllegalStateException(
                        String.format("There is no mapping from java version %s to class version is registered",
                                minimalRequiredJavaVersion
                        )
                );
            }

            // E.g. class version 51.0 with 1.8 required (52.0) prints the versions and exits with
            // status 0.
            if (javaClassVersion.isLesser(minimalRequiredClassVersion)) {
                System.out.println(String.format("%s is started by Java %s, but at least %s is required",
                        JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(jarProperties),
                        System.getProperty("java.version"),
                        minimalRequiredJavaVersion));
                System.exit(0);
            }
        }
    }
}
