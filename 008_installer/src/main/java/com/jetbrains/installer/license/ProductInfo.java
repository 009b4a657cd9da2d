/*
 * Turns a licence's numeric product id into one of three known products. An instance exposes the
 * product's display name, its licence id and the FieldPartial listing the licence fields the
 * wizard shows for it. parseProductType is the only way to create an instance, and each instance
 * just wraps its ProductType constant.
 */
package com.jetbrains.installer.license;

import jetbrains.ring.license.Product;

import org.jetbrains.annotations.NotNull;

/**
 * A licensed product as the wizard shows it, with the licence fields that matter for it.
 */
public class ProductInfo {
  public enum ProductType {
    /**
     * YouTrack and Hub show the same five fields. Upsource adds PROJECTS after USERS, giving six
     * fields, in the order listed.
     */
    YOUTRACK(Product.YOUTRACK, "YouTrack", new FieldPartial(
        LicenseField.USER_NAME, LicenseField.LICENSE_TYPE, LicenseField.USERS, LicenseField.EXPIRATION, LicenseField.RENEWAL)),
    HUB(Product.HUB, "Hub", new FieldPartial(
        LicenseField.USER_NAME, LicenseField.LICENSE_TYPE, LicenseField.USERS, LicenseField.EXPIRATION, LicenseField.RENEWAL)),
    UPSOURCE(Product.UPSOURCE, "Upsource", new FieldPartial(
        LicenseField.USER_NAME, LicenseField.LICENSE_TYPE, LicenseField.USERS, LicenseField.PROJECTS, LicenseField.EXPIRATION,
        LicenseField.RENEWAL));

    private final Product product;
    private final String presentation;
    private final FieldPartial fieldsToShow;

    ProductType(Product product, String presentation, FieldPartial fieldsToShow) {
      this.product = product;
      this.presentation = presentation;
      this.fieldsToShow = fieldsToShow;
    }
  }

  @NotNull
  private final ProductType type;

  private ProductInfo(@NotNull ProductType type) {
    this.type = type;
  }

  /**
   * @throws IllegalArgumentException for an unknown product type
   */
  @NotNull
  public static ProductInfo parseProductType(int productType) {
    // As in LicenseType.parseLicenseType, the number is converted by the library's valueOf first,
    // and matching is by identity on the library constant.
    final Product product = Product.valueOf(productType);
    for (ProductType type : ProductType.values()) {
      if (type.product == product) {
        // Each call creates a new object, and ProductInfo does not override equals, so two results
        // for the same id are not equal; compare getType() instead.
        return new ProductInfo(type);
      }
    }
    throw new IllegalArgumentException("Unknown product type: " + productType);
  }

  @NotNull
  public ProductType getType() {
    return type;
  }

  /**
   * The product's numeric type in licences.
   */
  public Integer getLicenseProductId() {
    // The id is read back from the library Product rather than kept from the number that was
    // parsed.
    return type.product.getType();
  }

  @NotNull
  public FieldPartial getFieldsToShow() {
    return type.fieldsToShow;
  }

  @Override
  public String toString() {
    return type.presentation;
  }
}
