package com.jetbrains.installer.validation;

/**
 * Upgrade helper chosen for the Hub bundle. An earlier Hub installation is read the same way as any
 * bundle installation, so it adds no steps of its own to {@link DefaultUpgradeHelper}.
 */
public class HubUpgradeHelper extends DefaultUpgradeHelper {
}
