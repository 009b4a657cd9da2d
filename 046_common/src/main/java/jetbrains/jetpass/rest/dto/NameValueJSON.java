package jetbrains.jetpass.rest.dto;

/**
 * One name and value pair, e.g. a parameter of an error message.
 */
public class NameValueJSON {
    private String name;
    private String value;

    public NameValueJSON() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
