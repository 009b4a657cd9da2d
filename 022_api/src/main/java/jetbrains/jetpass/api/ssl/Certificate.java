/*
 * A certificate with its info, a disabled flag and its data as a string.
 */
package jetbrains.jetpass.api.ssl;

public interface Certificate extends CertificateInfo {

    Boolean isDisabled();

    String getData();
}
