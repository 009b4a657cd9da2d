package com.intellij.hub.core;

import java.net.URI;

/**
 * Addresses of the service: its REST API under a base address, and the documentation pages that
 * error responses link to. The documentation base is read from the system property
 * {@value #DOCS_URL_PROPERTY}.
 */
public final class URIHelper {
  public static final String DOCS_URL_PROPERTY = "hub.docs.url";
  private static final String DEFAULT_DOCS_URL = "https://docs.example/hub/";
  private static final String API_PATH = "api/rest/";

  private URIHelper() {
  }

  /**
   * The REST API root under the service's base address.
   */
  public static URI toApiUri(URI baseUri) {
    String base = baseUri.toASCIIString();
    return URI.create(base.endsWith("/") ? base + API_PATH : base + "/" + API_PATH);
  }

  /**
   * The documentation of an OAuth error: the page of the given prefix, anchored at the error code.
   */
  public static String getHubDocsOAuthErrorURI(String docPrefix, String errorCode) {
    return getDocsUrl() + docPrefix + ".html#" + errorCode;
  }

  /**
   * The documentation of the REST API.
   */
  public static String getHubDocsRestURI() {
    return getDocsUrl() + "REST-API.html";
  }

  private static String getDocsUrl() {
    String url = System.getProperty(DOCS_URL_PROPERTY, DEFAULT_DOCS_URL);
    return url.endsWith("/") ? url : url + "/";
  }
}
