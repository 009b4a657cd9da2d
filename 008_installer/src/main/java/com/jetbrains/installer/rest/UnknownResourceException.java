package com.jetbrains.installer.rest;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The requested wizard resource does not exist; answered with 404.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class UnknownResourceException extends Exception {
  public UnknownResourceException(String uri) {
    super("Unknown resource: " + uri);
  }
}
