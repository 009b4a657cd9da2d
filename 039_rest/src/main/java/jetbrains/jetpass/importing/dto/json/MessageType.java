package jetbrains.jetpass.importing.dto.json;

/**
 * The severities of an import message, as the JSON strings they are written as.
 */
public final class MessageType {
    public static final String INFO = "info";
    public static final String WARNING = "warning";
    public static final String ERROR = "error";

    private MessageType() {
    }
}
