package com.jetbrains.service.util.contract;

/**
 * A file or property that the bundle promises to a service (for example service.conf.location) is
 * missing or invalid.
 */
public class BundleContractViolationException extends Exception {
  public BundleContractViolationException(String message) {
    super(message);
  }

  public BundleContractViolationException(String message, Throwable cause) {
    super(message, cause);
  }
}
