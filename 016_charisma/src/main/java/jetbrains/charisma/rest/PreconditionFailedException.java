/*
 * Unchecked exception that PreconditionFailedExceptionMapper turns into an HTTP 412 response.
 */
package jetbrains.charisma.rest;

public class PreconditionFailedException extends RuntimeException {
  public PreconditionFailedException() {
    super();
  }

  public PreconditionFailedException(String msg) {
    super(msg);
  }
}
