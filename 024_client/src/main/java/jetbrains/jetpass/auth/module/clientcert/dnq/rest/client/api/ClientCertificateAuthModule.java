/*
 * Read-only settings of a user-creating client certificate auth module: header name, email RDN,
 * trusted issuer certificates and a chain-validation flag.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api;

import jetbrains.jetpass.api.authority.module.UserCreationAuthModule;
import jetbrains.jetpass.api.ssl.Certificate;

public interface ClientCertificateAuthModule extends UserCreationAuthModule {
    String getCertHeaderName();

    String getEmailRdn();

    Iterable<? extends Certificate> getTrustedIssuers();

    Boolean getValidateClientChain();
}
