package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.Locale;

/**
 * A locale given by its tag, "xx" or "xx_YY" (also "xx-YY"): the part before the separator is the
 * language, the part after it the region.
 */
public class LocaleImpl implements Locale {
  private String myName;

  public LocaleImpl() {
  }

  public LocaleImpl(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public String getLanguage() {
    if (myName == null) return null;
    int sep = separator();
    return sep < 0 ? myName : myName.substring(0, sep);
  }

  public String getRegion() {
    if (myName == null) return null;
    int sep = separator();
    return sep < 0 ? null : myName.substring(sep + 1);
  }

  private int separator() {
    int underscore = myName.indexOf('_');
    return underscore >= 0 ? underscore : myName.indexOf('-');
  }
}
