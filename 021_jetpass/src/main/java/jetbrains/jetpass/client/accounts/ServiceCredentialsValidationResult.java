package jetbrains.jetpass.client.accounts;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of checking the address and credentials a service uses to reach the user service.
 */
public final class ServiceCredentialsValidationResult {

  private ServiceCredentialsValidationResult() {
  }

  public enum Status {
    EMPTY_URL("URL of the user service is not specified");

    @NotNull
    private final String message;

    Status(@NotNull String message) {
      this.message = message;
    }

    @NotNull
    public String getMessage() {
      return message;
    }
  }
}
