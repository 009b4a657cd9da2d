package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How this bundle is known as a service to Hub: its name, id and secret, and the URL of the Hub
 * it uses (set once an external Hub has been validated).
 */
public class HubBundleServiceInfo extends AbstractDumpableBlock {
  @BlockProperty("bundle.hub-service-name")
  @JsonProperty("bundleServiceName")
  private String bundleServiceName;

  @BlockProperty("bundle.hub-service-id")
  @JsonProperty("bundleServiceId")
  private String bundleServiceId;

  @BlockProperty("bundle.hub-service-secret")
  private String bundleServiceSecret;

  @JsonProperty("hubUrl")
  private volatile String hubUrl;

  public String getBundleServiceName() {
    return bundleServiceName;
  }

  public void setBundleServiceName(String bundleServiceName) {
    this.bundleServiceName = bundleServiceName;
  }

  public String getBundleServiceId() {
    return bundleServiceId;
  }

  public void setBundleServiceId(String bundleServiceId) {
    this.bundleServiceId = bundleServiceId;
  }

  public String getBundleServiceSecret() {
    return bundleServiceSecret;
  }

  public void setBundleServiceSecret(String bundleServiceSecret) {
    this.bundleServiceSecret = bundleServiceSecret;
  }

  public String getHubUrl() {
    return hubUrl;
  }

  public void setHubUrl(String hubUrl) {
    this.hubUrl = hubUrl;
  }
}
