package jetbrains.jetpass.dao.api;

import java.util.Map;

/**
 * A failure of a data access operation that the caller can report: an error code for clients
 * (null means the generic one of the failure's kind) and named parameters of the message.
 */
public class DataAccessException extends RuntimeException {
  private String code;
  private Map<String, String> parameters;

  public DataAccessException(String message) {
    super(message);
  }

  public DataAccessException(String message, Throwable cause) {
    super(message, cause);
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }
}
