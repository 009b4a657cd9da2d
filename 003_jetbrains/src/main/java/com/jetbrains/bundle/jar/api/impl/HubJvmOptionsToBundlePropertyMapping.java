package com.jetbrains.bundle.jar.api.impl;

import com.jetbrains.bundle.jar.api.BundleFlag;
import com.jetbrains.bundle.jar.api.BundleFlagValue;
import com.jetbrains.bundle.jar.api.BundlePropertyDescriptor;
import com.jetbrains.bundle.jar.api.LegacyOption;
import com.jetbrains.bundle.jar.api.ProductSpecificJvmOptionToBundlePropertyMapping;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps legacy jetbrains.hub.* JVM options to bundle properties, keyed by the legacy option name.
 */
public class HubJvmOptionsToBundlePropertyMapping implements ProductSpecificJvmOptionToBundlePropertyMapping {
    private static final Map<String, LegacyOption> mapping;

    static {
        Map<String, LegacyOption> tmpMapping = new HashMap<>();

        // An option must be listed here to be found; a constant left out is never resolved. A
        // repeated name would overwrite the earlier entry.
        addLegacyOptions(tmpMapping,
                HubLegacyOption.DATABASE_LOCATION,
                HubLegacyOption.LOGS_DIR,
                HubLegacyOption.BACKUP_LOCATION,
                HubLegacyOption.BASE_URL,
                HubLegacyOption.LOCALE,
                HubLegacyOption.LICENSE_NAME,
                HubLegacyOption.LICENSE_KEY,
                HubLegacyOption.THREAD_POOL_MAX_SIZE
        );

        mapping = Collections.unmodifiableMap(tmpMapping);
    }

    private static void addLegacyOptions(@NotNull Map<String, LegacyOption> map,
                                         @NotNull LegacyOption... legacyOptions) {

        for (LegacyOption option : legacyOptions) {
            map.put(option.getName(), option);
        }
    }

    @Override
    @Nullable
    public LegacyOption get(@NotNull String legacyJvmOptionName) {
        return mapping.get(legacyJvmOptionName);
    }

    @Override
    @Nullable
    public BundleFlagValue resolveBundleFlagValue(@NotNull String legacyJvmOptionName, String legacyJvmOptionValue) {
        // This is the only flag translation. Boolean.valueOf turns anything but a case-insensitive
        // "true", including null, into an unset NO_BROWSER.
        if (legacyJvmOptionName.equals("jetbrains.hub.disableBrowser")) {
            return new BundleFlagValue(BundleFlag.NO_BROWSER, Boolean.valueOf(legacyJvmOptionValue));
        }

        return null;
    }

    @Override
    @Nullable
    public String resolveLegacyJvmOption(@NotNull String bundleProperty) {
        // Reverse lookup by linear scan, skipping options without a descriptor. If two options
        // shared a bundle property, the one returned would depend on HashMap order.
        for (String jvmOptionName : mapping.keySet()) {
            LegacyOption legacyOption = mapping.get(jvmOptionName);

            if (
                    (legacyOption.getBundlePropertyDescriptor() != null)
                    &&
                    legacyOption.getBundlePropertyDescriptor().getName().equals(bundleProperty)
                    ) {
                return jvmOptionName;
            }
        }
        return null;
    }

    private enum HubLegacyOption implements LegacyOption {
        DATABASE_LOCATION("jetbrains.hub.database.location", BundleProperty.DATA_DIR.getName()),
        BACKUP_LOCATION("jetbrains.hub.database.backup.location", BundleProperty.BACKUPS_DIR.getName()),
        LOGS_DIR("jetbrains.hub.logDir", BundleProperty.LOGS_DIR.getName()),
        BASE_URL("jetbrains.hub.baseurl", BundleProperty.BASE_URL.getName()),
        /**
         * Unlike the two-argument constants, the licence options and LOCALE report true from
         * shouldBePropagatedWithLegacyName.
         */
        LICENSE_NAME("jetbrains.hub.license.name",
                true,
                PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName("hub", "license-user-name"),
                BundlePropertyDescriptor.PropagationType.ADHOC),
        LICENSE_KEY("jetbrains.hub.license.key",
                true,
                PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName("hub", "license-key"),
                BundlePropertyDescriptor.PropagationType.ADHOC),
        LOCALE("jetbrains.hub.locale",
                true,
                BundleProperty.LOCALE.getName(),
                BundlePropertyDescriptor.PropagationType.PROPERTY) {
            @Override
            @NotNull
            public String convertValue(@NotNull String legacyValue) {
                //convert Java's locale (such as en_US) to a language tag (such as en-US)
                String[] parts = legacyValue.split("[_-]");
                // Only values with exactly two parts are rewritten: en_us gives en-US, while en
                // and en_US_POSIX come back unchanged.
                if (parts.length == 2) {
                    return parts[0] + "-" + parts[1].toUpperCase();
                }
                return legacyValue;
            }
        },
        /**
         * Goes to jetbrains.server.thread.pool.size as ADHOC and reports false for propagation
         * under its legacy name.
         */
        THREAD_POOL_MAX_SIZE("jetbrains.hub.threadPoolSize",
                false,
                "jetbrains.server.thread.pool.size",
                BundlePropertyDescriptor.PropagationType.ADHOC);

        @NotNull
        private final String name;
        private final BundlePropertyDescriptor bundlePropertyDescriptor;
        private final boolean shouldPropagateLegacyOption;

        /**
         * Short form: maps to a PROPERTY bundle property and reports false for legacy-name
         * propagation.
         */
        HubLegacyOption(@NotNull String name,
                        @NotNull String bundleProperty) {

            this(name, false, bundleProperty, BundlePropertyDescriptor.PropagationType.PROPERTY);
        }

        HubLegacyOption(@NotNull String name,
                        boolean shouldPropagateLegacyOption,
                        @NotNull String bundleProperty,
                        @NotNull BundlePropertyDescriptor.PropagationType propagationType) {

            this(name, shouldPropagateLegacyOption, new BundlePropertyDescriptor(bundleProperty, propagationType));
        }

        /**
         * Gives an option with no descriptor, which resolveLegacyJvmOption never returns.
         */
        HubLegacyOption(@NotNull String name) {
            this(name, true, null);
        }

        HubLegacyOption(@NotNull String name,
                        boolean shouldPropagateLegacyOption,
                        @Nullable BundlePropertyDescriptor bundlePropertyDescriptor) {

            this.name = name;
            this.shouldPropagateLegacyOption = shouldPropagateLegacyOption;
            this.bundlePropertyDescriptor = bundlePropertyDescriptor;
        }

        @Override
        @NotNull
        public String convertValue(@NotNull String legacyValue) {
            return legacyValue;
        }

        @Override
        public boolean shouldBePropagatedWithLegacyName() {
            return shouldPropagateLegacyOption;
        }

        /**
         * Final, so constant bodies such as LOCALE can override convertValue but not the
         * descriptor or name.
         */
        @Override
        public final BundlePropertyDescriptor getBundlePropertyDescriptor() {
            return bundlePropertyDescriptor;
        }

        @Override
        @NotNull
        public final String getName() {
            return name;
        }
    }
}
