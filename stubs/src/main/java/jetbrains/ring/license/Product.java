// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license;

/**
 * Products a licence can be issued for, identified by their numeric type.
 */
public enum Product {
  YOUTRACK(1),
  HUB(2),
  UPSOURCE(3);

  private final int type;

  Product(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  /**
   * @throws IllegalArgumentException for an unknown type
   */
  public static Product valueOf(int type) {
    for (Product product : values()) {
      if (product.type == type) {
        return product;
      }
    }
    throw new IllegalArgumentException("Unknown product type: " + type);
  }
}
