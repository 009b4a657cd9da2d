/*
 * A consent to an end-user agreement of a major and minor version, with its accept flag, time,
 * revocation time and address.
 */
package jetbrains.jetpass.api.authority;

import java.util.Calendar;

public interface EndUserAgreementConsent {

    Boolean isAccepted();

    Integer getMajorVersion();

    Integer getMinorVersion();

    Calendar getTime();

    Calendar getRevocationTime();

    String getAddress();
}
