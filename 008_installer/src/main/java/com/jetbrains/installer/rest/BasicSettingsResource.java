/*
 * Serves the basic-settings step of the setup wizard as JSON. GET returns the shared BasicSettings
 * bean. POST checks it against a detected upgrade and the validator, then copies the submitted
 * fields into that bean. A check endpoint validates one directory path. Every failure is reported
 * by throwing ValidationException with a ValidationResult. A successful POST also clears the
 * shared upgradeMode flag and marks this step changed in StepsInfo under ID, and later GETs return
 * the updated bean.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.WizardInfo;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.validation.BasicSettingsValidator;
import com.jetbrains.installer.validation.ValidationError;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(
        value = "/wizard/basic-settings",
        produces = {"application/json"}
)
public class BasicSettingsResource {

    // Step key handed to StepsInfo.markChanged after a successful POST, the same text as the last
    // segment of the mapped path.
    public static final String ID = "basic-settings";

    // Flag bean injected by name. POST sets it to false before field validation, so a POST that
    // then fails validation still leaves upgrade mode off.
    @Resource(name = "upgradeMode")
    private AtomicBoolean upgradeMode;

    // The instance that GET returns and POST changes in place, rather than being replaced with the
    // request object.
    @Resource(name = "basicSettings")
    private BasicSettings settings;

    @Autowired
    private StepsInfo stepsInfo;

    @Autowired
    private BasicSettingsValidator settingsValidator;

    @Autowired
    WizardInfo wizardInfo;

    @Autowired
    WizardBackendConfig wizardBackendConfig;

    @RequestMapping(method = RequestMethod.GET)
    public @ResponseBody BasicSettings get() {
        // Returns the live bean, so it shows the values from the most recent successful POST, or
        // the values the bean started with.
        return settings;
    }

    @RequestMapping(method = RequestMethod.POST)
    public @ResponseBody BasicSettings post(@RequestBody BasicSettings data) {

        ValidationResult validationResult = new ValidationResult();

        // refuse while data of a detected upgrade is still present; the user has to remove it first
        if (wizardInfo.isUpgradeDetected()) {
            validationResult.addError(ValidationError.OLD_UPGRADE_DATA_MUST_BE_REMOVED.toErrorInfo("sourceLocation"));
            // Thrown before upgradeMode or the settings are touched, so a refused request changes
            // nothing.
            throw new ValidationException(validationResult);
        }
        // switch to non-upgrade mode before applying the basic settings
        upgradeMode.set(false);

        // The validator's own result replaces the empty one above; the upgrade check can add
        // nothing here because its error path has already thrown.
        validationResult = settingsValidator.validate(data);
        if (validationResult.hasErrors()) {
            throw new ValidationException(validationResult);
        }

        // Properties are copied one at a time onto the existing bean, so every holder of that
        // reference sees the new values. Any property not set below keeps its earlier value.
        settings.setBaseUrl(data.getBaseUrl());
        settings.setDataDir(data.getDataDir());
        settings.setLogsDir(data.getLogsDir());
        settings.setBackupsDir(data.getBackupsDir());
        settings.setTempDir(data.getTempDir());
        settings.setProductLocale(data.getProductLocale());
        settings.setStatisticsUpload(data.getStatisticsUpload());
        settings.setBaseUrlAccessibleFromWizard(data.getBaseUrlAccessibleFromWizard());
        settings.setBaseUrlBackendAccessState(data.getBaseUrlBackendAccessState());
        settings.setUseOldServerCertFlag(data.isUseOldServerCertFlag());
        settings.setSecureContent(data.getSecureContent());
        settings.setServerConnectorModeSettings(data.getServerConnectorModeSettings());

        // Reached only after validation passed and every field was copied.
        stepsInfo.markChanged(ID);
        return settings;
    }

    /**
     * Checks the provided folder with the settings validator.
     *
     * @param path          to check
     * @param dirProperty   type of directory to check indicator
     * @throws ValidationException if the validator reports an error for the directory
     */
    @RequestMapping(value = "/check", method = RequestMethod.GET)
    public synchronized @ResponseBody void checkFolder(@RequestParam(value = "path") String path,
                                                       @RequestParam(value = "property") String dirProperty) throws ValidationException {

        // A null result means the path passed. A non-null ErrorInfo is wrapped as the only error
        // of a new result and thrown. On success nothing is returned. The method is synchronized
        // on the controller, so concurrent checks run one at a time.
        ErrorInfo error = settingsValidator.checkPath(path, dirProperty);
        if (error != null) {
            ValidationResult result = new ValidationResult();
            result.addError(error);
            throw new ValidationException(result);
        }
    }
}
