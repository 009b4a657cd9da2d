/*
 * Mutable settings holder for the name of the header that carries a client certificate; the getter
 * getCertificateHeader reads the same field that setClientCertHeader writes.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.ClientCertAuthSettings;

public class ClientCertAuthSettingsImpl extends SettingsImpl implements ClientCertAuthSettings {

  private String clientCertHeader;

  public String getCertificateHeader() {
    return clientCertHeader;
  }

  public void setClientCertHeader(String clientCertHeader) {
    this.clientCertHeader = clientCertHeader;
  }
}
