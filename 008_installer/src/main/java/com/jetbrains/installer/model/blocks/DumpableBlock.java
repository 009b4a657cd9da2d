/*
 * Contract for a configuration block that writes its settings into a shared Properties object,
 * given the wizard backend configuration.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.installer.model.WizardBackendConfig;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public interface DumpableBlock {
    void dump(@NotNull Properties properties, WizardBackendConfig wizardBackendConfig);
}
