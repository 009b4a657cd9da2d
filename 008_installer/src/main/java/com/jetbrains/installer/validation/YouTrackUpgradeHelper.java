package com.jetbrains.installer.validation;

/**
 * Upgrade helper chosen for the YouTrack bundle. An earlier YouTrack installation is read the same way as any
 * bundle installation, so it adds no steps of its own to {@link DefaultUpgradeHelper}.
 */
public class YouTrackUpgradeHelper extends DefaultUpgradeHelper {
}
