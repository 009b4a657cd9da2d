package jetbrains.jetpass.auth.module.github.api.user.details;

import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

/**
 * A GitHub account as read from the GitHub API at login. All fields are null until set.
 */
public class GithubUserDetailsImpl extends BaseUserDetailsImpl implements GithubUserDetails {
  private String myLogin;
  private String myFullName;
  private String myAvatar;

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(String value) {
    myLogin = value;
  }

  public String getFullName() {
    return myFullName;
  }

  public void setFullName(String value) {
    myFullName = value;
  }

  public String getAvatar() {
    return myAvatar;
  }

  public void setAvatar(String value) {
    myAvatar = value;
  }
}
