package jetbrains.jetpass.pojo.api;

import jetbrains.jetpass.api.HeaderItem;

/**
 * Mutable holder for header data. Every field starts null, and setters store values as given with
 * no check of the URLs.
 */
public class HeaderItemImpl extends NamedItemImpl implements HeaderItem {

  // Fields

  private String myHomeUrl;
  private String myIconUrl;
  private String myVendor;
  private String myApplicationName;

  // Constructors

  public HeaderItemImpl() {
  }

  // Getters and setters

  /**
   * A link to HomeUrl.
   *
   */
  public String getHomeUrl() {
    // Returns the stored string as is; null until setHomeUrl is called.
    return myHomeUrl;
  }

  /**
   * A link to HomeUrl.
   *
   */
  public void setHomeUrl(String value) {
    myHomeUrl = value;
  }

  /**
   * Application icon reference
   *
   */
  public String getIconUrl() {
    return myIconUrl;
  }

  /**
   * Application icon reference
   *
   */
  public void setIconUrl(String value) {
    myIconUrl = value;
  }

  /**
   * Application vendor name
   *
   */
  public String getVendor() {
    return myVendor;
  }

  /**
   * Application vendor name
   *
   */
  public void setVendor(String value) {
    myVendor = value;
  }

  /**
   * Service name
   *
   */
  public String getApplicationName() {
    return myApplicationName;
  }

  /**
   * Service name
   *
   */
  public void setApplicationName(String value) {
    myApplicationName = value;
  }

}
