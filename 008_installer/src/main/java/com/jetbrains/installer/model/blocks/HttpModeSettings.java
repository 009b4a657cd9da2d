/*
 * Connector settings for plain HTTP. The single port is dumped under the listen-port key shared
 * with HttpsModeSettings, and the mode reports SecureMode.DISABLE, so no server certificate is
 * demanded.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.validation.BundlePropertiesValidator;
import com.jetbrains.service.util.SecureMode;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Plain HTTP: one listen port.
 */
public class HttpModeSettings extends ServerConnectorModeSettings<HttpModeSettings> {
  @BlockProperty(BUNDLE_LISTEN_PORT_PROPERTY)
  @JsonProperty(NON_SECURE_LISTEN_PORT)
  private String nonSecureListenPort;

  @NotNull
  @Override
  public SecureMode getSecureMode() {
    return SecureMode.DISABLE;
  }

  @Override
  public void validate(@NotNull BundlePropertiesValidator validator, @NotNull ValidationResult validationResult) {
    // An empty listen address passes; the port must parse to 1–65535 or the error is attached to
    // the port field.
    validator.checkListenAddress(getListenAddress(), LISTEN_ADDRESS_PROPERTY, validationResult);
    validator.checkPort(nonSecureListenPort, NON_SECURE_LISTEN_PORT, validationResult);
  }

  @NotNull
  @Override
  public Set<String> getPorts() {
    // An unset port gives an empty set rather than a set holding null.
    return nonSecureListenPort != null ? Collections.singleton(nonSecureListenPort) : Collections.<String>emptySet();
  }

  public String getNonSecureListenPort() {
    return nonSecureListenPort;
  }

  public void setNonSecureListenPort(String nonSecureListenPort) {
    this.nonSecureListenPort = nonSecureListenPort;
  }
}
