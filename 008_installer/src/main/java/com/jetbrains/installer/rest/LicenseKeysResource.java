/*
 * Lets the wizard list all license keys, read one by product id, and replace one key's value and
 * user name. An unknown product id raises UnknownResourceException with the request URI. An empty
 * key or user name raises ValidationException listing every empty field at once. After an update,
 * if the key's status is OK, the internal Hub is in use with anonymous access off, and the license
 * forbids banning guests, the shared HubSettings is switched to allow anonymous access and a
 * warning is logged. This ties the license step to state owned by the Hub-settings step.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeysInfo;
import com.jetbrains.installer.validation.ValidationError;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(
    produces = {"application/json"}
 )
public class LicenseKeysResource {

    private final Logger LOG = LoggerFactory.getLogger(this.getClass());

    public static final String ID = "license-keys";

    @Resource(name = "licenseKeys")
    private LicenseKeysInfo licenseKeys;

    @Resource(name = "hubSettings")
    private HubSettings hubSettings;

    @RequestMapping(method = RequestMethod.GET, value = "/wizard/license-keys")
    public @ResponseBody
    LicenseKeysInfo getAllKeys() {
        return licenseKeys;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/wizard/license-keys/{productId}")
    public @ResponseBody
    LicenseKeysInfo.LicenseKey getKey(HttpServletRequest request, @PathVariable("productId") String productId)
            throws UnknownResourceException{
        // A null lookup result is taken to mean the product id is unknown.
        LicenseKeysInfo.LicenseKey key = licenseKeys.getKey(productId);
        if (key == null) {
            throw new UnknownResourceException(request.getRequestURI());
        }
        return key;
    }

    @RequestMapping(method = RequestMethod.POST, value = "/wizard/license-keys/{productId}")
    public @ResponseBody
    LicenseKeysInfo.LicenseKey setKey(HttpServletRequest request, @PathVariable("productId") String productId,
                                      @RequestBody LicenseKeysInfo.LicenseKeyUpdateInfo data)
            throws UnknownResourceException {
        // The product id is checked before the body, so an unknown id is reported even when the
        // body is also invalid.
        LicenseKeysInfo.LicenseKey key = licenseKeys.getKey(productId);
        if (key == null) {
           throw new UnknownResourceException(request.getRequestURI());
        }
        ValidationResult validationResult = new ValidationResult();
        String newLicenseKey = data.getKey();
        // Whitespace-only input counts as empty, but the untrimmed string is what gets stored.
        // Both checks run before throwing, so a body missing both fields returns two errors.
        if (newLicenseKey == null || "".equals(newLicenseKey.trim()))
            validationResult.addError(
                    ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("License key cannot be empty", "key"));
        String newUserName = data.getUserName();
        if (newUserName == null || "".equals(newUserName.trim()))
            validationResult.addError(
                    ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("License user name cannot be empty", "userName"));
        if (validationResult.hasErrors())
            throw new ValidationException(validationResult);

        // Called only after both fields passed. The status checked below is read after this
        // update.
        key.update(newLicenseKey, newUserName);

        // Example: status OK, disableInternalHub false, allowAnonymousAccess false, and the check
        // result forbids a guest ban, so the flag becomes true. If any one of these conditions is
        // false, hubSettings is left as it was.
        if (WizardLicenseCheckResult.Status.OK.equals(key.getStatus()) && !hubSettings.getDisableInternalHub() &&
                !hubSettings.getAllowAnonymousAccess() && key.getCheckResult().isGuestBanForbidden()) {
            hubSettings.setAllowAnonymousAccess(true);
            LOG.warn("'Allow anonymous access' was set on 'User management' step, because it is required by license.");
        }

        return key;
    }
}
