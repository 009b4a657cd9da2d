package jetbrains.jetpass.importing.dto.json;

/**
 * A message about one imported item: its severity (a {@link MessageType}) and its text.
 */
public class MessageJSON {
    private String type;
    private String value;

    public MessageJSON() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
