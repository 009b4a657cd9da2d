/*
 * Client certificate login settings, which name the header the certificate is read from.
 */
package jetbrains.jetpass.api.settings;

public interface ClientCertAuthSettings extends Settings {

    String getCertificateHeader();
}
