package com.jetbrains.bundle.jar;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Keys read from jar.properties inside the bundle jar. Each constant holds the exact key string.
 */
public enum JarBuildProperty {
    ZIP_TOP_DIR("zip.top.dir"),
    PRODUCT_VERSION("product.version"),
    PRODUCT_NAME("product.name"),
    PRODUCT_UNPACKED_ZIP_SIZE_IN_BYTES("product.unpacked.zip.size.in.bytes"),
    PRODUCT_PACKED_ZIP_SIZE_IN_BYTES("product.zip.size.in.bytes"),
    PRODUCT_ENTROPY_CHECK("product.entropy.check"),
    PRODUCT_MINIMAL_JAVA_VERSION_REQUIRED("product.min.java.version.required"),
    PRODUCT_UPGRADE_MINIMAL_VERSION("product.upgrade.minimal.version");


    private String name;

    JarBuildProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getProperty(@NotNull Properties properties) {
        return properties.getProperty(getName());
    }

    /**
     * Unlike getProperty, which returns null for an absent key, this throws a RuntimeException
     * naming the key.
     */
    public String getMandatoryProperty(@NotNull Properties properties) {
        String value = properties.getProperty(getName());
        if (value == null) {
            throw new RuntimeException(String.format("Mandatory property %s is not found inside jar distributive in file jar.properties", name));
        }

        return value;
    }
}
