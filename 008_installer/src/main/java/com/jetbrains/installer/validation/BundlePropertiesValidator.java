package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Checks for single bundle property values (directories, URLs, ports, listen address). Each error
 * is attached to the given client field name.
 */
@Component
public class BundlePropertiesValidator {

  /**
   * A directory must be given as an absolute path. An existing one must be a writable directory; a
   * missing one must be creatable, i.e. its nearest existing ancestor is a writable directory.
   *
   * @return the error, or null when the path is fine
   */
  @Nullable
  public ErrorInfo checkDirectory(@Nullable String path, @NotNull String field) {
    if (path == null || path.trim().isEmpty()) {
      return ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(field);
    }
    final Path dir;
    try {
      dir = Paths.get(path.trim());
    } catch (InvalidPathException e) {
      return ValidationError.PATH_INVALID.toErrorInfo(Collections.singletonMap("message", e.getMessage()), field);
    }
    if (!dir.isAbsolute()) {
      return ValidationError.PATH_MUST_BE_ABSOLUTE.toErrorInfo(field);
    }
    Path existing = dir;
    while (existing != null && !Files.exists(existing)) {
      existing = existing.getParent();
    }
    if (existing == null) {
      return ValidationError.PATH_INVALID.toErrorInfo(Collections.singletonMap("message", "no existing root"), field);
    }
    if (!Files.isDirectory(existing)) {
      return ValidationError.PATH_IS_NOT_DIRECTORY.toErrorInfo(field);
    }
    if (!Files.isWritable(existing)) {
      return ValidationError.PATH_IS_NOT_WRITABLE.toErrorInfo(field);
    }
    return null;
  }

  public void checkDirectory(@Nullable String path, @NotNull String field, @NotNull ValidationResult result) {
    final ErrorInfo error = checkDirectory(path, field);
    if (error != null) {
      result.addError(error);
    }
  }

  /**
   * An absolute http or https URL.
   */
  public void checkUrl(@Nullable String url, @NotNull String field, @NotNull ValidationResult result) {
    if (url == null || url.trim().isEmpty()) {
      result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(field));
      return;
    }
    final URL parsed;
    try {
      parsed = new URL(url.trim());
    } catch (MalformedURLException e) {
      result.addError(ValidationError.URL_INVALID.toErrorInfo(Collections.singletonMap("message", e.getMessage()), field));
      return;
    }
    if (!"http".equals(parsed.getProtocol()) && !"https".equals(parsed.getProtocol())) {
      result.addError(ValidationError.URL_SCHEME_UNSUPPORTED.toErrorInfo(field));
    } else if (parsed.getHost() == null || parsed.getHost().isEmpty()) {
      result.addError(ValidationError.URL_INVALID.toErrorInfo(Collections.singletonMap("message", "no host"), field));
    }
  }

  /**
   * A TCP port number from 1 to 65535.
   */
  public void checkPort(@Nullable String port, @NotNull String field, @NotNull ValidationResult result) {
    if (port == null || port.trim().isEmpty()) {
      result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(field));
      return;
    }
    try {
      final int value = Integer.parseInt(port.trim());
      if (value >= 1 && value <= 65535) {
        return;
      }
    } catch (NumberFormatException ignored) {
    }
    result.addError(ValidationError.PORT_INVALID.toErrorInfo(field));
  }

  /**
   * No address (listen on all interfaces) or a host name or IP address that resolves.
   */
  public void checkListenAddress(@Nullable String address, @NotNull String field, @NotNull ValidationResult result) {
    if (address == null || address.trim().isEmpty()) {
      return;
    }
    try {
      InetAddress.getByName(address.trim());
    } catch (UnknownHostException e) {
      result.addError(ValidationError.LISTEN_ADDRESS_INVALID.toErrorInfo(Collections.singletonMap("message", e.getMessage()), field));
    }
  }
}
