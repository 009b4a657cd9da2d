/*
 * Holds the client certificate module settings as a JSON DTO. It is built either empty, for
 * Jackson, or copied from any ClientCertificateAuthModule. The copy constructor takes the scalar
 * settings as they are but replaces each trusted issuer with a CertificateJSON holding only its
 * id. Identity depends on the id: equals and hashCode both use getId() and fall back to object
 * identity while the id is null.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateAuthModule;
import jetbrains.jetpass.rest.dto.CertificateJSON;
import jetbrains.jetpass.rest.dto.UserCreationAuthModuleJSON;
import jetbrains.jetpass.rest.dto.utils.JsonUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Jackson writes the subtype name into a "type" property, and input with no type property is read
 * as this class.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        defaultImpl = ClientCertificateAuthModuleJSON.class
)
public class ClientCertificateAuthModuleJSON extends UserCreationAuthModuleJSON implements ClientCertificateAuthModule {
    private String certHeaderName;
    private String emailRdn;
    private List<CertificateJSON> trustedIssuers;
    private Boolean validateClientChain;

    public ClientCertificateAuthModuleJSON() {
    }

    /**
     * If the source's trusted issuers are null, trustedIssuers stays null here rather than
     * becoming an empty list.
     */
    public ClientCertificateAuthModuleJSON(@NotNull final ClientCertificateAuthModule that) {
        super(that);

        setCertHeaderName(that.getCertHeaderName());
        setEmailRdn(that.getEmailRdn());
        setAllowedCreateNewUsers(that.isAllowedCreateNewUsers());
        setValidateClientChain(that.getValidateClientChain());

        if (that.getTrustedIssuers() != null) {

            // Only the ids of the trusted issuers are copied, as references
            final List<CertificateJSON> references = new ArrayList<>();
            // Two issuers with ids a and b become two bare CertificateJSON objects, one with id a
            // and one with id b, with no other fields set.
            for (final Certificate item : that.getTrustedIssuers()) {
                final CertificateJSON ref = new CertificateJSON();
                ref.setId(item.getId());
                references.add(ref);
            }

            setTrustedIssuers(references);
        }
    }

    @Override
    public String getCertHeaderName() {
        return certHeaderName;
    }

    public void setCertHeaderName(final String certHeaderName) {
        this.certHeaderName = certHeaderName;
    }

    @Override
    public String getEmailRdn() {
        return emailRdn;
    }

    public void setEmailRdn(final String emailRdn) {
        this.emailRdn = emailRdn;
    }

    @Override
    public List<CertificateJSON> getTrustedIssuers() {
        return trustedIssuers;
    }

    /**
     * Accepts any Iterable and stores it as a List through JsonUtils, which lets getTrustedIssuers
     * return a List.
     */
    public void setTrustedIssuers(@Nullable final Iterable<CertificateJSON> trustedIssuers) {
        this.trustedIssuers = JsonUtils.iterableToList(trustedIssuers);
    }

    @Override
    public Boolean  getValidateClientChain() {
        return validateClientChain;
    }

    public void setValidateClientChain(Boolean validateClientChain) {
        this.validateClientChain = validateClientChain;
    }

    @Override
    public int hashCode() {
        // With no id yet, the hash is identity-based, which matches equals treating only the same
        // instance as equal.
        if (getId() == null) {
            return System.identityHashCode(this);
        }
        int result = 0;
        result = result * 31 + getId().hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ClientCertificateAuthModule)) return false;

        final ClientCertificateAuthModule that = (ClientCertificateAuthModule) o;

        // Two modules are equal when this module's id is non-null and equals the other's id,
        // whatever their other settings.
        if (getId() != null && getId().equals(that.getId())) return true;

        return false;
    }


}
