/*
 * Checks and stores bundle properties for services. validateServiceProperty and setServiceProperty
 * run the value through toBundleValue, which rejects unknown names and turns a service URL into
 * the bundle base URL; setServiceProperty and setBackupDirectory then call store, which reloads
 * the file, changes one key and writes it back. Those two setters are synchronized so their
 * read-modify-write cycles cannot interleave; validation takes no lock and writes nothing.
 */
package com.jetbrains.bundle.api.properties.impl;

import com.jetbrains.bundle.api.properties.BundlePropertiesService;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.UrlUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the bundle properties in the bundle's configuration file (bundle.properties, keys without
 * the "bundle." prefix). A service's home URL is its sub-context under the bundle's base URL, so
 * the base URL a service sets is its URL with that sub-context cut off.
 */
public class BundlePropertiesServiceImpl implements BundlePropertiesService {
  @NotNull
  private final File bundleConfig;

  public BundlePropertiesServiceImpl(@NotNull Path bundleConfig) {
    this.bundleConfig = bundleConfig.toFile();
  }

  @Override
  public void validateServiceProperty(@NotNull String serviceContext, @NotNull String propertyName, @Nullable String value) {
    // The result is discarded: only the exceptions matter, so a value that passes here is one
    // setServiceProperty would accept.
    toBundleValue(serviceContext, propertyName, value);
  }

  @Override
  public synchronized void setServiceProperty(@NotNull String serviceContext, @NotNull String propertyName, @Nullable String value) {
    store(propertyName, toBundleValue(serviceContext, propertyName, value));
  }

  @Override
  public synchronized void setBackupDirectory(@Nullable String backupDirectory) {
    store(BundleProperty.BACKUPS_DIR.getPrefixedName(), backupDirectory);
  }

  @Nullable
  private static String toBundleValue(@NotNull String serviceContext, @NotNull String propertyName, @Nullable String value) {
    if (!BundleProperty.isBundleProperty(propertyName)) {
      throw new IllegalArgumentException("Unknown bundle property: " + propertyName);
    }
    // Every property other than the base URL, and a null base URL, pass through unchanged; a null
    // later removes the key from the file.
    if (!BundleProperty.BASE_URL.getPrefixedName().equals(propertyName) || value == null) {
      return value;
    }
    final URL url;
    try {
      url = new URL(value);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Invalid URL '" + value + "': " + e.getMessage(), e);
    }
    // The URL constructor accepts other schemes such as file or ftp, which cannot serve as a base
    // URL.
    if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
      throw new IllegalArgumentException("URL '" + value + "' must use http or https");
    }
    // Both start with "/", so endsWith matches whole path segments only.
    final String path = "/" + UrlUtil.trimSlashes(url.getPath());
    final String context = "/" + UrlUtil.trimSlashes(serviceContext);
    final String basePath;
    // For the root context the whole path is the base, with "/" becoming empty; otherwise, with
    // path "/yt/hub" and context "/hub", basePath is "/yt" and the result is scheme and authority
    // followed by "/yt".
    if ("/".equals(context)) {
      basePath = "/".equals(path) ? "" : path;
    } else if (path.endsWith(context)) {
      basePath = path.substring(0, path.length() - context.length());
    } else {
      throw new IllegalArgumentException("URL '" + value + "' must end with the service context '" + context + "'");
    }
    // Query and fragment are dropped and no trailing slash is added.
    return url.getProtocol() + "://" + url.getAuthority() + basePath;
  }

  private void store(@NotNull String prefixedName, @Nullable String value) {
    // Keys in the file carry no prefix, so "bundle.base-url" is stored as "base-url".
    final String name = prefixedName.startsWith(BundleProperty.BUNDLE_PREFIX)
                        ? prefixedName.substring(BundleProperty.BUNDLE_PREFIX.length())
                        : prefixedName;
    // A missing file starts as empty properties; rereading on every call keeps whatever the file
    // holds besides the one key.
    final Properties properties = bundleConfig.exists() ? ConfiguratorUtils.loadPropertiesFile(bundleConfig) : new Properties();
    if (value == null) {
      properties.remove(name);
    } else {
      properties.setProperty(name, value);
    }
    ConfiguratorUtils.savePropertiesFile(bundleConfig, properties);
  }
}
