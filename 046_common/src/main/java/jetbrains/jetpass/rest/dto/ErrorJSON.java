package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The body of every REST error response, in the OAuth 2.0 error style (error, error_description,
 * error_uri) plus the HTTP status code, the developer message, the field at fault and the message
 * parameters. Unset members are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorJSON {
    private String error;
    private Integer error_code;
    private String error_description;
    private String error_developer_message;
    private String error_field;
    private String error_uri;
    private List<NameValueJSON> error_params;

    public ErrorJSON() {
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Integer getError_code() {
        return error_code;
    }

    public void setError_code(Integer error_code) {
        this.error_code = error_code;
    }

    public String getError_description() {
        return error_description;
    }

    public void setError_description(String error_description) {
        this.error_description = error_description;
    }

    public String getError_developer_message() {
        return error_developer_message;
    }

    public void setError_developer_message(String error_developer_message) {
        this.error_developer_message = error_developer_message;
    }

    public String getError_field() {
        return error_field;
    }

    public void setError_field(String error_field) {
        this.error_field = error_field;
    }

    public String getError_uri() {
        return error_uri;
    }

    public void setError_uri(String error_uri) {
        this.error_uri = error_uri;
    }

    public List<NameValueJSON> getError_params() {
        return error_params;
    }

    public void setError_params(List<NameValueJSON> error_params) {
        this.error_params = error_params;
    }
}
