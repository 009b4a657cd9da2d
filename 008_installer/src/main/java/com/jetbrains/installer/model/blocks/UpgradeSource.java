package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.service.util.Version;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Where an upgrade takes the earlier installation's settings and data from. The prepared location
 * is the validated source, kept server-side.
 */
public class UpgradeSource {
  public enum Type {
    /** The directory of the earlier installation. */
    OLD_INSTALL_DIR
  }

  @Autowired(required = false)
  @JsonIgnore
  private WizardBackendConfig wizardBackendConfig;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("type")
  private Type type;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("sourceLocation")
  private String sourceLocation;

  @JsonIgnore
  private Path preparedSourceLocation;

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getSourceLocation() {
    return sourceLocation;
  }

  public void setSourceLocation(String sourceLocation) {
    this.sourceLocation = sourceLocation;
  }

  @JsonIgnore
  public Path getPreparedSourceLocation() {
    return preparedSourceLocation;
  }

  @JsonIgnore
  public void setPreparedSourceLocation(Path preparedSourceLocation) {
    this.preparedSourceLocation = preparedSourceLocation;
  }

  /**
   * The oldest product version an upgrade is supported from, or null when none is configured.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("minimalCompatibleVersion")
  public String getMinimalCompatibleVersion() {
    if (wizardBackendConfig == null) {
      return null;
    }
    final Version version = wizardBackendConfig.getProductUpgradeMinimalVersion();
    return version != null ? version.toString() : null;
  }

  @JsonIgnore
  public void setMinimalCompatibleVersion(String minimalCompatibleVersion) {
    throw new UnsupportedOperationException("Field [minimalCompatibleVersion ] is read only");
  }
}
