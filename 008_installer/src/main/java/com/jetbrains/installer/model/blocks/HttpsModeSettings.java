/*
 * Connector settings for TLS, reported as SecureMode.TLS so BasicSettingsValidator also demands a
 * server certificate. The secure port is dumped under the same listen-port key HttpModeSettings
 * uses, so that key holds the product's main port in either mode. The redirect flag and redirect
 * port have keys of their own.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.validation.BundlePropertiesValidator;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.service.util.SecureMode;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * HTTPS: the secure listen port, and optionally a plain HTTP port that redirects to it.
 */
public class HttpsModeSettings extends ServerConnectorModeSettings<HttpsModeSettings> {
  public static final String NON_SECURE_REDIRECT_LISTEN_PORT = "nonSecureRedirectListenPort";
  public static final String REDIRECTION_FROM_HTTP_ENABLED = "redirectionFromHttpEnabled";

  @BlockProperty(BUNDLE_LISTEN_PORT_PROPERTY)
  @JsonProperty(SECURE_LISTEN_PORT)
  private String secureListenPort;

  @BlockProperty("bundle.tls-redirect-from-http-listen-port")
  @JsonProperty(NON_SECURE_REDIRECT_LISTEN_PORT)
  private String nonSecureRedirectListenPort;

  /**
   * Primitive, so it is always dumped as "true" or "false", while an unset redirect port is
   * skipped.
   */
  @BlockProperty("bundle.tls-redirect-from-http")
  @JsonProperty(REDIRECTION_FROM_HTTP_ENABLED)
  private boolean redirectionFromHttpEnabled;

  @NotNull
  @Override
  public SecureMode getSecureMode() {
    return SecureMode.TLS;
  }

  @Override
  public void validate(@NotNull BundlePropertiesValidator validator, @NotNull ValidationResult validationResult) {
    validator.checkListenAddress(getListenAddress(), LISTEN_ADDRESS_PROPERTY, validationResult);
    validator.checkPort(secureListenPort, SECURE_LISTEN_PORT, validationResult);
    // The redirect port is validated only with redirection on; with it off, a non-null redirect
    // port is not checked but is still dumped.
    if (redirectionFromHttpEnabled) {
      validator.checkPort(nonSecureRedirectListenPort, NON_SECURE_REDIRECT_LISTEN_PORT, validationResult);
      // Both sides are trimmed, so " 443" and "443" clash; a null redirect port never matches. The
      // error is attached to the redirect field.
      if (secureListenPort != null && secureListenPort.trim().equals(nonSecureRedirectListenPort == null ? null : nonSecureRedirectListenPort.trim())) {
        validationResult.addError(ValidationError.PORTS_MUST_DIFFER.toErrorInfo(NON_SECURE_REDIRECT_LISTEN_PORT));
      }
    }
  }

  @NotNull
  @Override
  public Set<String> getPorts() {
    // Keeps the secure port first and collapses equal strings, so "443" and "443" give one
    // element; no trimming happens here, so " 443" and "443" stay apart.
    final Set<String> ports = new LinkedHashSet<>();
    if (secureListenPort != null) {
      ports.add(secureListenPort);
    }
    if (redirectionFromHttpEnabled && nonSecureRedirectListenPort != null) {
      ports.add(nonSecureRedirectListenPort);
    }
    return ports;
  }

  public String getSecureListenPort() {
    return secureListenPort;
  }

  public void setSecureListenPort(String secureListenPort) {
    this.secureListenPort = secureListenPort;
  }

  public String getNonSecureRedirectListenPort() {
    return nonSecureRedirectListenPort;
  }

  public void setNonSecureRedirectListenPort(String nonSecureRedirectListenPort) {
    this.nonSecureRedirectListenPort = nonSecureRedirectListenPort;
  }

  public boolean isRedirectionFromHttpEnabled() {
    return redirectionFromHttpEnabled;
  }

  public void setRedirectionFromHttpEnabled(boolean redirectionFromHttpEnabled) {
    this.redirectionFromHttpEnabled = redirectionFromHttpEnabled;
  }
}
