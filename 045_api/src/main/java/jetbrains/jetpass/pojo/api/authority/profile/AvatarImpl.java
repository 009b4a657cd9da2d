/*
 * Abstract holder for an avatar's two URL strings, pictureUrl and url, stored unchecked through
 * plain getters and setters; concrete avatar kinds extend it.
 */
package jetbrains.jetpass.pojo.api.authority.profile;

import jetbrains.jetpass.api.authority.profile.Avatar;

public abstract class AvatarImpl implements Avatar {
  private String myPictureUrl;
  private String myUrl;

  public String getPictureUrl() {
    return myPictureUrl;
  }

  public void setPictureUrl(String value) {
    myPictureUrl = value;
  }

  public String getUrl() {
    return myUrl;
  }

  public void setUrl(String value) {
    myUrl = value;
  }
}
