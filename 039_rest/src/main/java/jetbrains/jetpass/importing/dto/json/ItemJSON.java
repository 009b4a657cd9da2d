package jetbrains.jetpass.importing.dto.json;

/**
 * The outcome of importing one item: the id it has now (none when it could not be imported) and
 * the message about it, if any.
 */
public class ItemJSON {
    private String id;
    private MessageJSON message;

    public ItemJSON() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MessageJSON getMessage() {
        return message;
    }

    public void setMessage(MessageJSON message) {
        this.message = message;
    }
}
