package jetbrains.jetpass.auth.module.dnq.authentication;

import java.util.Map;
import javax.ws.rs.core.UriBuilder;

public interface AuthUrl {
  String getFederatedStartURL(String moduleId);
  String getFederatedReturnURL(String moduleId);
  String getGuestLoginURL();
  String getPasswordLoginURL();
  String getRegisterURL();
  String getEmailVerificationURL();
  String getPasswordRestoreURL();
  String getPasswordRestoreCodeURL();
  String getInviteURL();
  String getOAuth2AuthEndpoint();
  String getApprovalURL();
  String getCertificateLoginURL();
  String getFrontEndLoginURL();
  AuthUrl withParameters(Map<String, String> params);
  UriBuilder getBuilder();

  /**
   * Holds one AuthUrl per thread, with no initial value, so get() returns null on a thread
   * that has not set it.
   */
  ThreadLocal<AuthUrl> CURRENT_AUTH_URL = new ThreadLocal<AuthUrl>();
}
