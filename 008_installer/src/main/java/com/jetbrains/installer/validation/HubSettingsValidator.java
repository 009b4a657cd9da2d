/*
 * Validates the Hub settings of the wizard into a fresh ValidationResult. With the internal Hub,
 * both root credentials are checked and both errors can appear together. With the external Hub,
 * checks stop at the first failure: permission, URL syntax, then a live HTTP request.
 * hubBundleServiceInfo is changed only when the request succeeds, so a failed check leaves it as
 * it was.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.service.util.UrlUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import javax.net.ssl.SSLException;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates the user-service settings. With the internal Hub, the root user and password are
 * required. With an external Hub (only where permitted), its URL must answer; the URL that
 * answered is then recorded in the bundle's Hub service info.
 */
@Component
public class HubSettingsValidator {
  @Autowired
  private WizardBackendConfig wizardBackendConfig;

  @Autowired
  private HubClientProvider hubClientProvider;

  @Autowired
  private BundlePropertiesValidator propertiesValidator;

  @NotNull
  public ValidationResult validate(@NotNull HubSettings settings, @NotNull HubBundleServiceInfo hubBundleServiceInfo) {
    final ValidationResult result = new ValidationResult();
    // Boolean.TRUE.equals treats a null flag as false, so an unset choice means the internal Hub.
    if (Boolean.TRUE.equals(settings.getDisableInternalHub())) {
      if (!wizardBackendConfig.isExternalHubPermitted()) {
        result.addError(ValidationError.EXTERNAL_HUB_NOT_PERMITTED.toErrorInfo(HubSettings.DISABLE_HUB_PROPERTY));
        return result;
      }
      // checkUrl adds any syntax error to the same result; since the result is fresh, hasErrors
      // below sees only those errors.
      propertiesValidator.checkUrl(settings.getHubUrl(), HubSettings.HUB_URL_PROPERTY, result);
      if (result.hasErrors()) {
        return result;
      }
      // The same trimmed string is both requested and recorded, so the stored URL is exactly the
      // one that answered.
      final String hubUrl = UrlUtil.trimSlashes(settings.getHubUrl().trim());
      try {
        final HttpURLConnection connection = hubClientProvider.openConnection(new URL(hubUrl));
        try {
          final int code = connection.getResponseCode();
          // Status 400 and above fails, e.g. 404 gives "Hub is not accessible: HTTP 404"; lower
          // codes pass.
          if (code >= 400) {
            result.addError(ValidationError.HUB_IS_NOT_ACCESSIBLE.toErrorInfo(
                Collections.singletonMap("message", "HTTP " + code), HubSettings.HUB_URL_PROPERTY));
            return result;
          }
        } finally {
          // Runs on the early return too, so the connection is released whether the check passes
          // or fails.
          connection.disconnect();
        }
      } catch (SSLException e) {
        result.addError(ValidationError.HUB_CERTIFICATE_UNTRUSTED.toErrorInfo(
            Collections.singletonMap("message", String.valueOf(e.getMessage())), HubSettings.HUB_URL_PROPERTY));
        return result;
      } catch (IOException e) {
        result.addError(ValidationError.HUB_IS_NOT_ACCESSIBLE.toErrorInfo(
            Collections.singletonMap("message", String.valueOf(e.getMessage())), HubSettings.HUB_URL_PROPERTY));
        return result;
      }
      hubBundleServiceInfo.setHubUrl(hubUrl);
    } else {
      // No early return here, so an empty user and an empty password are both reported in one
      // pass; whitespace-only values count as empty.
      if (isEmpty(settings.getRootUser())) {
        result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(HubSettings.ROOT_USER_PROPERTY));
      }
      if (isEmpty(settings.getRootPassword())) {
        result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(HubSettings.ROOT_PASSWORD_PROPERTY));
      }
    }
    return result;
  }

  private static boolean isEmpty(String value) {
    return value == null || value.trim().isEmpty();
  }
}
