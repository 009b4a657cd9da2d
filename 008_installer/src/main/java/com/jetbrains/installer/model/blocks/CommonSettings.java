/*
 * Writes the wizard base URL, taken from a servlet init parameter, under the "wizard-url" key. A
 * missing init parameter gives a null value, and Properties.put then throws NullPointerException.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.installer.model.WizardBackendConfig;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class CommonSettings implements DumpableBlock {

    @Autowired
    ServletContext servletContext;

    @Resource(name = "upgradeMode")
    private AtomicBoolean upgradeMode;

    @Override
    public void dump(@NotNull Properties properties, WizardBackendConfig wizardBackendConfig) {
        upgradeMode.get();
        properties.put("wizard-url", servletContext.getInitParameter("jetbrains.bundle.wizard.base_url"));
    }
}
