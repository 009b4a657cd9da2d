package jetbrains.jetpass.api.settings;

import java.util.Properties;

/**
 * Settings of the outgoing mail server.
 */
public interface SMTPSettings extends Settings {

    Boolean isEnabled();

    String getHost();

    Integer getPort();

    /**
     * Name of a {@link Protocol} constant.
     */
    String getProtocol();

    String getLogin();

    String getPassword();

    String getFrom();

    /**
     * How the mail server is reached. The value is the JavaMail transport protocol.
     */
    enum Protocol {
        /**
         * Plain SMTP.
         */
        SMTP("smtp"),
        /**
         * SMTP over SSL.
         */
        SMTPS("smtps") {
            @Override
            public void processProps(Properties props) {
                props.put("mail.smtps.ssl.enable", "true");
            }
        },
        /**
         * SMTP upgraded with STARTTLS; the mail sender sets the STARTTLS properties.
         */
        SMTP_TLS("smtp");

        private final String value;

        Protocol(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Adds the properties this protocol needs to the JavaMail properties. Plain SMTP needs none.
         */
        public void processProps(Properties props) {
        }

        /**
         * The constant with this name (case ignored), or null for null or an unknown name.
         */
        public static Protocol fromName(String name) {
            if (name == null) {
                return null;
            }
            for (Protocol protocol : values()) {
                if (protocol.name().equalsIgnoreCase(name)) {
                    return protocol;
                }
            }
            return null;
        }
    }
}
