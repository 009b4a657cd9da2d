/*
 * Handles the Hub-settings step. GET returns the shared HubSettings bean. POST validates the
 * submitted settings together with HubBundleServiceInfo, then writes them into that bean. The
 * disableInternalHub choice decides which fields are kept. For an external Hub, the URL comes from
 * HubBundleServiceInfo, and the root credentials and anonymous access are cleared. For the
 * internal Hub, the URL is cleared and the credentials come from the request. The license keys
 * bean can block changes to anonymous access, and a successful POST marks the step changed under
 * ID.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeysInfo;
import com.jetbrains.installer.validation.HubSettingsValidator;

import java.io.IOException;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(
    value = "/wizard/hub-settings",
    produces = {"application/json"}
)
public class HubSettingsResource {

    public static final String ID = "hub-settings";

    @Resource(name = "hubSettings")
    private HubSettings settings;

    @Autowired
    private HubBundleServiceInfo hubBundleServiceInfo;

    @Resource(name = "licenseKeys")
    private LicenseKeysInfo licenseKeysInfo;

    @Autowired
    private HubSettingsValidator hubSettingsValidator;

    @Autowired
    private StepsInfo stepsInfo;

    @RequestMapping(method = RequestMethod.GET)
    public @ResponseBody HubSettings get() {
        return settings;
    }

    @RequestMapping(method = RequestMethod.POST)
    public @ResponseBody HubSettings post(@RequestBody HubSettings data) throws IOException {

        // Validation runs before any field is written, so a rejected POST leaves the stored
        // settings unchanged.
        ValidationResult validationResult = hubSettingsValidator.validate(data, hubBundleServiceInfo);

        if (validationResult.hasErrors()) {
            throw new ValidationException(validationResult);
        }

        Boolean disableInternalHub = data.getDisableInternalHub();

        if (disableInternalHub) {
            // The external URL is taken from HubBundleServiceInfo, not from the submitted data.
            settings.setHubUrl(hubBundleServiceInfo.getHubUrl());
            settings.setRootUser(null);
            settings.setRootPassword(null);
            settings.setAllowAnonymousAccess(null);
        }
        else {
            // unset hubUrl, it has no meaning when using the internal Hub.
            settings.setHubUrl(null);
            settings.setRootUser(data.getRootUser());
            settings.setRootPassword(data.getRootPassword());
            // If the license forbids banning guests, the submitted anonymous-access value is
            // ignored and the stored one is kept. LicenseKeysResource may already have forced it
            // to true.
            if (!licenseKeysInfo.isGuestBanForbidden())
                settings.setAllowAnonymousAccess(data.getAllowAnonymousAccess());
        }
        // Stored after both branches, so the flag always matches the branch that was just applied.
        settings.setDisableInternalHub(disableInternalHub);

        stepsInfo.markChanged(ID);

        return settings;
    }
}
