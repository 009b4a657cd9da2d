/*
 * Holds one license key per product id. Each key validates itself when it is built and again when
 * its key or user name changes. The map serializes to JSON as a plain array of keys, it tells
 * whether any valid key forbids banning guests, and dump writes each key and user name under
 * product-prefixed property names.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.jetbrains.installer.license.ProductInfo;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseKeysInfo implements DumpableBlock{

    public static final String PRODUCT_ID_PROPERTY = "id";
    public static final String PRODUCT_NAME_PROPERTY = "productName";
    public static final String STATUS_PROPERTY = "status";
    public static final String LIMITATIONS_PROPERTY = "limitations";
    public static final String KEY_PROPERTY = "key";
    public static final String USER_NAME_PROPERTY = "userName";

    /**
     * setKey replaces any earlier key stored for the same product id.
     */
    @JsonIgnore
    Map<String, LicenseKey> productToKey = new HashMap<String, LicenseKey>();

    @JsonValue
    public LicenseKey[] getKeys() {
        return productToKey.values().toArray(new LicenseKey[productToKey.values().size()]);
    }

    @JsonIgnore
    public Set<String> getProductIds() {
        return productToKey.keySet();
    }

    public LicenseKey getKey(String productId) {
        return productToKey.get(productId);
    }

    public void setKey(String id, LicenseKey licenseKey) {
        productToKey.put(id, licenseKey);
    }

    public static class LicenseKey {

        @JsonProperty(PRODUCT_ID_PROPERTY)
        private String id;

        @JsonProperty(KEY_PROPERTY)
        private String key;

        @JsonProperty(USER_NAME_PROPERTY)
        private String userName;

        /**
         * Assigned by checkLicense from the constructor, so getStatus and getLimitations can use
         * it once the object exists.
         */
        @JsonIgnore
        private WizardLicenseCheckResult checkResult = null;

        @JsonIgnore
        private ProductInfo productType = null;

        private Integer distMajorVersion;

        private Integer distMinorVersion;

        private Integer distBuildNumber;

        @JsonProperty(PRODUCT_NAME_PROPERTY)
        public String getProductName() {
            return productType != null ? productType.toString() : "Not available";
        }

        @JsonProperty(STATUS_PROPERTY)
        public WizardLicenseCheckResult.Status getStatus() {
            return checkResult.getStatus();
        }

        @JsonProperty(LIMITATIONS_PROPERTY)
        public Map<String, String> getLimitations() {
            return checkResult.toMap(productType != null ? productType.getFieldsToShow() : null);
        }

        public LicenseKey(@NotNull String id, @NotNull String userName, @NotNull String key,
                           @Nullable Integer distMajorVersion, @Nullable Integer distMinorVersion,
                           @Nullable Integer distBuildNumber) {
            this.id = id;
            this.userName = userName;
            this.key = key;
            this.distMajorVersion = distMajorVersion;
            this.distMinorVersion = distMinorVersion;
            this.distBuildNumber = distBuildNumber;
            checkLicense();
        }

        public String getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        /**
         * The license is checked again only when the key or the user name actually changes, and
         * Objects.equals treats two nulls as equal. The productType found earlier is kept, so the
         * next check passes its license product id.
         */
        public void update(String key, String userName) {
            if (!Objects.equals(key, this.key) || !Objects.equals(userName, this.userName)) {
                this.key = key;
                this.userName = userName;
                checkLicense();
            }
        }

        public String getUserName() {
            return userName;
        }

        /**
         * Runs in two steps. The first check passes no build number, and if the product type is
         * still unknown it adopts the detected type unless the status is INVALID_KEY. The second
         * check adds the build number and replaces the result, except for Upsource keys. For
         * example, a new Upsource key starts with currentProductId null, gets productType UPSOURCE
         * from the first check, and keeps that first result. Any other key, or one whose type is
         * still unknown, gets checked again with distBuildNumber.
         */
        private void checkLicense() {
            Integer currentProductId = productType != null ?
                                       productType.getLicenseProductId()  : null;
            checkResult = WizardLicenseCheckResult.checkLicense(userName, key, currentProductId,
                    distMajorVersion, distMinorVersion, null);
            // if currentProductId is null - license check called first time for this key
            // and can be used to check product id
            if (currentProductId == null &&
                    checkResult.getStatus() != WizardLicenseCheckResult.Status.INVALID_KEY) {
                productType = checkResult.getProductType();
            }
            Integer buildNumber = distBuildNumber;
            // Upsource keys keep the result of the check without a build number
            if (productType == null || !productType.getType().equals(ProductInfo.ProductType.UPSOURCE)) {
                checkResult = WizardLicenseCheckResult.checkLicense(userName, key, currentProductId,
                        distMajorVersion, distMinorVersion, buildNumber);
            }
        }

        public WizardLicenseCheckResult getCheckResult() {
            return checkResult;
        }
    }

    /**
     * Incoming JSON body that carries only a key and a user name. Jackson uses the no-argument
     * constructor to create it.
     */
    public static class LicenseKeyUpdateInfo {
        public LicenseKeyUpdateInfo() {
        }

        @JsonProperty(KEY_PROPERTY)
        private String key;

        @JsonProperty(USER_NAME_PROPERTY)
        private String userName;

        public String getKey() {
            return key;
        }

        public String getUserName() {
            return userName;
        }

    }

    @JsonIgnore
    public boolean isGuestBanForbidden() {
        // Stays false when there are no keys. It becomes true at the first key whose status is OK
        // and whose check result forbids banning guests.
        boolean isGuestBanForbidden = false;
        for (LicenseKey licenseKey : getKeys()) {
            if (WizardLicenseCheckResult.Status.OK.equals(licenseKey.getStatus()) &&
                    licenseKey.getCheckResult().isGuestBanForbidden()) {
                isGuestBanForbidden = true;
                break;
            }
        }
        return isGuestBanForbidden;
    }

    @Override
    public void dump(@NotNull Properties properties, WizardBackendConfig wizardBackendConfig) {
        // Writes two entries per product, "license-key" and "license-user-name", each prefixed by
        // the helper with the product id. setProperty throws NullPointerException if the key or
        // the user name is null.
        for(LicenseKey keyInfo : productToKey.values()){
            String productId = keyInfo.getId(),
                    licenseKey = keyInfo.getKey(),
                    licenseUserName = keyInfo.getUserName();

            properties.setProperty(
                    PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(productId, "license-key"),
                    licenseKey
            );
            properties.setProperty(
                    PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(productId, "license-user-name"),
                    licenseUserName
            );
        }
    }
}
