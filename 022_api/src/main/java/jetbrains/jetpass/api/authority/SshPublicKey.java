/*
 * An SSH public key with its fingerprint, its data, its OpenSSH form and its comment.
 */
package jetbrains.jetpass.api.authority;

public interface SshPublicKey {

    String getFingerPrint();

    String getData();

    String getOpenSshKey();

    String getComment();
}
