/*
 * Supplies the translatable enum values that make up a bundle.
 */
package jetbrains.youtrack.api.customfields;

import jetbrains.youtrack.api.l10n.TranslatableEnum;

public interface TranslatableBundleValuesProvider {

  Iterable<TranslatableEnum> getValues();
}
