package jetbrains.charisma.main;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * One e-mail address as the settings hold it: the address ("bot@example.com") and the optional
 * personal name ("Tracker"), or both written together ("Tracker &lt;bot@example.com&gt;").
 */
public class SingleSmtpAdressWrapper {
  private String address;
  private String personal;

  /**
   * Reads one address, with or without a personal name.
   *
   * @throws IllegalArgumentException when the text is not exactly one valid address
   */
  public void parse(String raw) {
    try {
      InternetAddress[] parsed = InternetAddress.parse(raw == null ? "" : raw.trim(), true);
      if (parsed.length != 1) {
        throw new IllegalArgumentException("Exactly one e-mail address is expected: " + raw);
      }
      parsed[0].validate();
      address = parsed[0].getAddress();
      personal = parsed[0].getPersonal();
    } catch (AddressException e) {
      throw new IllegalArgumentException("Invalid e-mail address: " + raw, e);
    }
  }

  /**
   * Sets the two parts; either may be null.
   */
  public void update(String address, String personal) {
    this.address = address;
    this.personal = personal;
  }

  public String getAddress() {
    return address;
  }

  public String getPersonal() {
    return personal;
  }

  /**
   * Both parts written together: "personal &lt;address&gt;", the address alone without a personal
   * name, "" without an address.
   */
  public String getRaw() {
    if (address == null || address.length() == 0) {
      return "";
    }
    if (personal == null || personal.length() == 0) {
      return address;
    }
    try {
      return new InternetAddress(address, personal, "UTF-8").toUnicodeString();
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The address for sending: with the personal name when there is one.
   */
  public InternetAddress toInternetAddress() {
    try {
      return personal == null || personal.length() == 0 ? new InternetAddress(address) : new InternetAddress(address, personal, "UTF-8");
    } catch (AddressException e) {
      throw new IllegalArgumentException("Invalid e-mail address: " + address, e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
