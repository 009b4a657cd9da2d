/*
 * Loads Properties from a file or stream, saves them to a config path, and copies non-null map
 * values into Properties. The File overload opens a FileInputStream and passes it to the stream
 * overload, which buffers it, loads it and closes it in a finally block, so callers give up any
 * stream they pass in. Null inputs give an empty result instead of an error.
 */
package com.jetbrains.service.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesUtil {
    @NotNull
    public static Properties loadProperties(File propertiesFile) throws IOException {
        if(propertiesFile == null) {
            return new Properties();
        }
        return loadProperties(new FileInputStream(propertiesFile));
    }

    @NotNull
    public static Properties loadProperties(@Nullable InputStream inputStream) throws IOException {
        if(inputStream == null) {
            return new Properties();
        }

        // Declared outside the try so the finally block can reach it; closing the
        // BufferedInputStream also closes the wrapped stream, even when load throws.
        InputStream inStream = null;
        try {
            inStream = new BufferedInputStream(inputStream);
            final Properties properties = new Properties();
            properties.load(inStream);
            return properties;
        } finally {
            close(inStream);
        }
    }

    private static void close(Closeable cl) {
        if (cl != null) {
            try {
                cl.close();
            } catch (IOException ignored) {
            }
        }
    }


    public static void saveConfig(@NotNull Path configPath, @NotNull  Properties properties, String propertiesComment, boolean createBackUp){
        // Copies into a SortedProperties, whose keys() and keySet() return the keys in sorted
        // order.
        SortedProperties sortedProperties = new SortedProperties();
        sortedProperties.putAll(properties);

        OutputStream os = null;
        try {
            File parentFile = configPath.getParent().toFile();
            // The boolean from mkdirs is ignored; the isDirectory check below covers both a
            // directory that already existed and one that could not be made.
            parentFile.mkdirs();
            if (!parentFile.isDirectory()) {
               throw new StatusException("Could not create config directory " + configPath.getParent());
            }
            os = Files.newOutputStream(configPath);
            sortedProperties.store(os, propertiesComment);
        } catch (IOException e) {
            // saveConfig declares no checked exception, so StatusException is unchecked, and the
            // IOException reaches the caller only as its message.
            throw new StatusException("Could not save config to " + configPath + ": " + e.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @NotNull
    public static Properties convertToProperties(Map<String, String> sourceMap){
        Properties properties = new Properties();
        putFromMapToProperties(sourceMap, properties);
        return properties;
    }

    public static void putFromMapToProperties(Map<String, String> sourceMap, @NotNull Properties properties){
        if (sourceMap == null) return;
        for (String property : sourceMap.keySet()) {
            String value = sourceMap.get(property);
            // Null values are skipped because Properties, a Hashtable, rejects them; a null map
            // leaves properties unchanged.
            if (value != null) {
                properties.setProperty(property, value);
            }
        }
    }

    public static boolean isEqual(String s1, String s2) {
        // Two nulls count as equal; a null and a non-null never do.
        return s1 == null && s2 == null || s1 != null && s1.equals(s2);
    }

    public static void setPropertyIfNotNull(@NotNull Properties properties,
                                            @NotNull String property, @Nullable String value) {
        if (value != null) {
            properties.setProperty(property, value);
        }
    }
}
