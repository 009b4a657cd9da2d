package jetbrains.jetpass.pojo.api.authority;

import jetbrains.jetpass.api.authority.SshPublicKey;

/**
 * Does not override equals, so two keys with the same data are still different objects in
 * collections.
 */
public class SshPublicKeyImpl implements SshPublicKey {

  // Fields

  private String myFingerPrint;
  private String myData;
  private String myOpenSshKey;
  private String myComment;

  // Constructors

  public SshPublicKeyImpl() {
  }

  /**
   * Sets only the data. Fingerprint, OpenSSH form and comment stay null, since nothing here
   * derives them from the key data.
   */
  public SshPublicKeyImpl(String data) {
    setData(data);
  }

  // Getters and setters

  /**
   * Calculated fingerprint of the key
   *
   */
  public String getFingerPrint() {
    return myFingerPrint;
  }

  /**
   * Calculated fingerprint of the key
   *
   */
  public void setFingerPrint(String value) {
    myFingerPrint = value;
  }

  /**
   * SSH public key data encoded by Base64.
   *
   */
  public String getData() {
    return myData;
  }

  /**
   * SSH public key data encoded by Base64.
   *
   */
  public void setData(String value) {
    myData = value;
  }

  /**
   * An OpenSSH public key file.
   *
   */
  public String getOpenSshKey() {
    return myOpenSshKey;
  }

  /**
   * An OpenSSH public key file.
   *
   */
  public void setOpenSshKey(String value) {
    myOpenSshKey = value;
  }

  /**
   * The key comment.
   *
   */
  public String getComment() {
    return myComment;
  }

  /**
   * The key comment.
   *
   */
  public void setComment(String value) {
    myComment = value;
  }

}
