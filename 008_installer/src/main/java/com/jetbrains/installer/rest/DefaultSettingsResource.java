/*
 * Publishes read-only default values for five wizard steps. Each is a GET on that step's path with
 * /default appended, and returns a bean injected by name as JSON. These defaults are separate
 * beans from the ones the step controllers edit, for example defaultBasicSettings versus
 * basicSettings. Nothing here writes to them, so every call returns the same instance.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeysInfo;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * There is no class-level path, so each handler gives its full URL, which lets one controller
 * answer under several step paths.
 */
@Controller
@RequestMapping(
    produces = {"application/json"}
)
public class DefaultSettingsResource {
    @Resource(name = "defaultLicenseKeys")
    private LicenseKeysInfo defaultLicenseKeys;

    @Resource(name = "defaultBasicSettings")
    private BasicSettings defaultBasicSettings;

    @Resource(name = "defaultHubSettings")
    private HubSettings defaultHubSettings;

    @Resource(name = "defaultUpgradeSource")
    private UpgradeSource defaultUpgradeSource;

    @Resource(name = "defaultUpgradeSettings")
    private UpgradeSettings defaultUpgradeSettings;

    @RequestMapping(method = RequestMethod.GET, value = "/wizard/basic-settings/default")
    public @ResponseBody BasicSettings getDefaultBasicSettings() {
        // Returns the injected default itself rather than a copy. The same applies to the other
        // handlers below.
        return defaultBasicSettings;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/wizard/hub-settings/default")
    public @ResponseBody HubSettings getDefaultHubSettings() {
        return defaultHubSettings;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/wizard/upgrade-source/default")
    public @ResponseBody UpgradeSource getDefaultUpgradeSource() {
        return defaultUpgradeSource;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/wizard/upgrade-settings/default")
    public @ResponseBody
    UpgradeSettings getDefaultUpgradeSettings() {
        return defaultUpgradeSettings;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/wizard/license-keys/default")
    public @ResponseBody
    LicenseKeysInfo getDefaultLicenseKeys() {
        return defaultLicenseKeys;
    }
}
