/*
 * Settings of a Jabber connection: an on switch, host, port, service name, login, password and a
 * SASL flag.
 */
package jetbrains.jetpass.api.settings;

public interface JabberSettings extends Settings {

    Boolean isEnabled();

    String getHost();

    Integer getPort();

    String getServiceName();

    String getLogin();

    String getPassword();

    Boolean isSASLEnabled();
}
