package com.jetbrains.installer.util;

/**
 * The wizard's Hub helpers (a bean of AppConfig). Nothing in the wizard calls any member of it, so
 * it has none yet.
 */
public class WizardHubUtil {
}
