/*
 * Maps legacy YouTrack JVM option names to bundle properties, and back again. A static table is
 * built once from the enum constants, keyed by each option's legacy name, and then frozen. get
 * looks an option up by that name, and resolveLegacyJvmOption scans the same table in reverse by
 * bundle property name. resolveBundleFlagValue handles the one legacy option that becomes a flag
 * rather than a property. Each constant carries its target property descriptor, whether its value
 * is also kept under the legacy name, and how its value is converted.
 */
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

public class YouTrackJvmOptionToBundlePropertyMapping implements ProductSpecificJvmOptionToBundlePropertyMapping {

    /**
     * Lookups only see this table after the static block has filled it and wrapped it read-only.
     */
    private static final Map<String, LegacyOption> mapping;

    static {
        final Map<String, LegacyOption> tmpMapping = new HashMap<>();

        addLegacyOptions(tmpMapping,
                YouTrackLegacyOption.DATABASE_LOCATION,
                YouTrackLegacyOption.LOGS_DIR,
                YouTrackLegacyOption.BACKUP_LOCATION,
                YouTrackLegacyOption.TEMP_DIR,
                YouTrackLegacyOption.BASE_URL,
                YouTrackLegacyOption.LOCALE,
                YouTrackLegacyOption.LICENSE_NAME,
                YouTrackLegacyOption.LICENSE_KEY,
                YouTrackLegacyOption.THREAD_POOL_MAX_SIZE
        );

        mapping = Collections.unmodifiableMap(tmpMapping);
    }

    private enum YouTrackLegacyOption implements LegacyOption {
        DATABASE_LOCATION("database.location", BundleProperty.DATA_DIR.getName()),

        BACKUP_LOCATION("database.backup.location", BundleProperty.BACKUPS_DIR.getName()),

        LOGS_DIR("jetbrains.youtrack.logDir", BundleProperty.LOGS_DIR.getName()),

        TEMP_DIR("java.io.tmpdir", BundleProperty.TEMP_DIR.getName()),

        BASE_URL("jetbrains.youtrack.baseUrl", BundleProperty.BASE_URL.getName()),

        /**
         * License values are also kept under their legacy names, and go with ADHOC propagation to
         * youtrack-prefixed properties whose names the configuration helper builds.
         */
        LICENSE_NAME("jetbrains.youtrack.licenseName",
                true,
                PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName("youtrack", "license-user-name"),
                BundlePropertyDescriptor.PropagationType.ADHOC),

        LICENSE_KEY("jetbrains.youtrack.licenseKey",
                true,
                PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName("youtrack", "license-key"),
                BundlePropertyDescriptor.PropagationType.ADHOC),

        LOCALE("jetbrains.youtrack.locale", true,
                BundleProperty.LOCALE.getName(),
                BundlePropertyDescriptor.PropagationType.PROPERTY) {
            @Override
            @NotNull
            public String convertValue(@NotNull String legacyValue) {
                // Normalises to language-REGION form: "en_us" splits into en and us and becomes
                // "en-US", while a value with one part or more than two, such as "en" or "a-b-c",
                // comes back unchanged.
                final String[] parts = legacyValue.split("[_-]");
                if (parts.length == 2) {
                    return parts[0] + '-' + parts[1].toUpperCase();
                }
                return legacyValue;
            }
        },

        /**
         * Not kept under its legacy name; its value goes to the server thread pool size property
         * with ADHOC propagation.
         */
        THREAD_POOL_MAX_SIZE("jetbrains.youtrack.httpServer.threads",
                false,
                "jetbrains.server.thread.pool.size",
                BundlePropertyDescriptor.PropagationType.ADHOC);

        private final BundlePropertyDescriptor bundlePropertyDescriptor;
        @NotNull
        private final String name;
        private final boolean shouldPropagateLegacyOption;

        /**
         * Short form: the legacy name is not kept, and the value is passed on as a PROPERTY.
         */
        YouTrackLegacyOption(@NotNull String name, @NotNull String bundleProperty) {
            this(name, false, bundleProperty, BundlePropertyDescriptor.PropagationType.PROPERTY);
        }

        YouTrackLegacyOption(@NotNull String name,
                             boolean shouldPropagateLegacyOption,
                             @NotNull String bundleProperty,
                             @NotNull BundlePropertyDescriptor.PropagationType propagationType) {
            this(name, shouldPropagateLegacyOption, new BundlePropertyDescriptor(bundleProperty, propagationType));
        }

        /**
         * Keeps the legacy name but sets no bundle property descriptor, and resolveLegacyJvmOption
         * skips options without one.
         */
        YouTrackLegacyOption(@NotNull String name) {
            this(name, true, null);
        }

        YouTrackLegacyOption(@NotNull String name, boolean shouldPropagateLegacyOption, @Nullable BundlePropertyDescriptor bundlePropertyDescriptor) {
            this.name = name;
            this.shouldPropagateLegacyOption = shouldPropagateLegacyOption;
            this.bundlePropertyDescriptor = bundlePropertyDescriptor;
        }

        /**
         * The default passes the value through unchanged; of the constants here, only LOCALE
         * overrides it.
         */
        @Override
        @NotNull
        public String convertValue(@NotNull String legacyValue) {
            return legacyValue;
        }

        @Override
        public boolean shouldBePropagatedWithLegacyName() {
            return shouldPropagateLegacyOption;
        }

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

    /**
     * Keys each option by getName(), so an option whose name is already present replaces the
     * earlier entry.
     */
    private static void addLegacyOptions(@NotNull Map<String, LegacyOption> map, @NotNull LegacyOption... legacyOptions) {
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
        // Only this option maps to a flag; Boolean.valueOf gives true for "true" in any letter
        // case and false for anything else, null included.
        if (legacyJvmOptionName.equals("jetbrains.youtrack.disableBrowser")) {
            return new BundleFlagValue(BundleFlag.NO_BROWSER, Boolean.valueOf(legacyJvmOptionValue));
        }

        return null;
    }

    @Override
    @Nullable
    public String resolveLegacyJvmOption(@NotNull String bundleProperty) {
        // Linear reverse lookup: entries without a descriptor are skipped, and null comes back
        // when no descriptor name matches. HashMap iteration order is unspecified, so if two
        // options shared a property name, either could be returned.
        for (String jvmOptionName : mapping.keySet()) {
            final LegacyOption legacyOption = mapping.get(jvmOptionName);
            if (legacyOption.getBundlePropertyDescriptor() != null
                    && legacyOption.getBundlePropertyDescriptor().getName().equals(bundleProperty)) {
                return jvmOptionName;
            }
        }

        return null;
    }
}
