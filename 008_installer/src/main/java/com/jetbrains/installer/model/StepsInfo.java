/*
 * Tracks whether each installer wizard step's settings currently pass validation, keyed by step
 * id, and serializes as just the array of step objects. The constructor registers five steps, but
 * the Spring-injected settings blocks and validators are read only later, when a step calls
 * checkCompleted through the enclosing instance. Each step caches its answer until markChanged
 * clears it, so after editing a step's settings callers need to call markChanged before asking
 * isCompleted again. The license-keys step is the exception: it recomputes on every call.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeysInfo;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.validation.BasicSettingsValidator;
import com.jetbrains.installer.validation.BundleUpgradeHelper;
import com.jetbrains.installer.validation.HubSettingsValidator;
import com.jetbrains.installer.validation.UpgradeSettingsValidator;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StepsInfo {
    @Resource(name = "basicSettings")
    private BasicSettings basicSettings;
    @Autowired
    private BasicSettingsValidator basicSettingsValidator;

    @Resource(name = "hubSettings")
    private HubSettings hubSettings;
    @Autowired
    private HubBundleServiceInfo hubBundleServiceInfo;
    @Autowired
    private HubSettingsValidator hubSettingsValidator;

    @Resource(name = "upgradeSource")
    private UpgradeSource upgradeSource;
    @Autowired
    private BundleUpgradeHelper upgradeHelper;

    @Resource(name = "upgradeSettings")
    private UpgradeSettings upgradeSettings;
    @Autowired
    private UpgradeSettingsValidator upgradeSettingsValidator;

    @Resource(name = "licenseKeys")
    private LicenseKeysInfo licenseKeysInfo;

    @JsonIgnore
    private Map<String, Step> steps = new TreeMap<>();

    private final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    public StepsInfo() {
        steps.put("basic-settings", new BasicSettingsStep());
        steps.put("hub-settings", new HubSettingsStep());
        steps.put("license-keys", new LicenseKeysStep());
        steps.put("upgrade-source", new UpgradeSourceStep());
        steps.put("upgrade-settings", new UpgradeSettingsStep());
    }

    @JsonValue
    public Step[] getSteps() {
        return steps.values().toArray(new Step[steps.values().size()]);
    }

    /**
     * An unknown id is ignored silently. Clearing the cache makes the next isCompleted rerun the
     * validator; for license-keys it has no effect because that step never caches.
     */
    public void markChanged(String stepId) {
        Step step = steps.get(stepId);
        if (step != null) {
            step.markChanged();
        }
    }

    /**
     * Whether the step with this id is completed; an unknown id is not.
     */
    public boolean isCompleted(String stepId) {
        Step step = steps.get(stepId);
        return step != null && step.isCompleted();
    }

    /**
     * Non-static so each subclass can reach the enclosing object's injected settings and
     * validators when it checks itself.
     */
    private abstract class Step {
        private String id;

        // Cached result of checkCompleted(); null means not checked yet
        private Boolean completed;

        private Step(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Any exception from the check, including one thrown by a validator, is logged at debug
         * level and cached as false, so the step stays incomplete until markChanged clears the
         * cache.
         */
        public boolean isCompleted() {
            if (completed == null) {
                try {
                    completed = checkCompleted();
                } catch (Exception e) {
                    LOG.debug(String.format("Step %s is not completed. Check failed with exception", id), e);
                    completed = false;
                }
            }
            return completed;
        }

        /**
         * Each implementation returns true only when its validator reports no errors.
         */
        protected abstract boolean checkCompleted();

        public void markChanged() {
            completed = null;
        }
    }

    private class BasicSettingsStep extends Step {

        private BasicSettingsStep() {
            super("basic-settings");
        }

        @Override
        protected boolean checkCompleted() {
            return !basicSettingsValidator.validate(basicSettings).hasErrors();
        }


    }

    private class HubSettingsStep extends Step {
        private HubSettingsStep() {
            super("hub-settings");
        }

        @Override
        protected boolean checkCompleted() {
            return !hubSettingsValidator.validate(hubSettings, hubBundleServiceInfo).hasErrors();
        }
    }

    private class LicenseKeysStep extends Step {
        private LicenseKeysStep() {
            super("license-keys");
        }

        // Always re-checked, never cached
        @Override
        public boolean isCompleted() {
            return checkCompleted();
        }

        @Override
        protected boolean checkCompleted() {
            // Every key must have status OK. An empty key list passes and returns true.
            for (LicenseKeysInfo.LicenseKey licenseKey : licenseKeysInfo.getKeys()) {
                if (licenseKey.getStatus() != WizardLicenseCheckResult.Status.OK)
                    return false;
            }
            return true;
        }
    }

    private class UpgradeSourceStep extends Step {
        private UpgradeSourceStep() {
            super("upgrade-source");
        }

        @Override
        protected boolean checkCompleted() {
            // The helper checks the source type and location together, and only the errors in its
            // nested validation result decide completion.
            return !upgradeHelper.validate(
                upgradeSource.getType(),
                upgradeSource.getSourceLocation()
            ).getValidationResult().hasErrors();
        }
    }

    private class UpgradeSettingsStep extends Step {
        private UpgradeSettingsStep() {
            super("upgrade-settings");
        }

        @Override
        protected boolean checkCompleted() {
            return !upgradeSettingsValidator.validate(upgradeSettings).hasErrors();
        }
    }
}
