package jetbrains.jetpass.api.event;

/**
 * A change of an entity of the service, as told to the clients that cache it.
 */
public interface Event {

    /**
     * Name of a {@link Type} constant.
     */
    String getType();

    /**
     * Id of the entity that changed.
     */
    String getTargetId();

    /**
     * The fields that changed.
     */
    Iterable<? extends Change> getChanges();

    interface Change {

        /**
         * Name of the changed field.
         */
        String getName();
    }

    enum Type {
        CREATE, UPDATE, DELETE;

        /**
         * The constant with this name (case ignored), or null for null or an unknown name.
         */
        public static Type fromString(String name) {
            if (name == null) {
                return null;
            }
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }
}
