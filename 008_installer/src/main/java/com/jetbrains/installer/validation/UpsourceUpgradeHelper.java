package com.jetbrains.installer.validation;

/**
 * Upgrade helper chosen for the Upsource bundle. An earlier Upsource installation is read the same way as any
 * bundle installation, so it adds no steps of its own to {@link DefaultUpgradeHelper}.
 */
public class UpsourceUpgradeHelper extends DefaultUpgradeHelper {
}
