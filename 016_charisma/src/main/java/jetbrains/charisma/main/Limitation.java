package jetbrains.charisma.main;

/**
 * One licence limitation: what is used now against what the licence allows. The unlimited value
 * is the amount that stands for "no limit" (e.g. Integer.MAX_VALUE users).
 */
public class Limitation {
  private final String name;
  private final long current;
  private final long max;
  private final long unlimitedValue;

  public Limitation(String name, long current, long max, long unlimitedValue) {
    this.name = name;
    this.current = current;
    this.max = max;
    this.unlimitedValue = unlimitedValue;
  }

  public String getName() {
    return name;
  }

  public long getCurrent() {
    return current;
  }

  public long getMax() {
    return max;
  }

  public long getUnlimitedValue() {
    return unlimitedValue;
  }

  public boolean isUnlimited() {
    return max == unlimitedValue;
  }

  /**
   * Whether the usage is over what the licence allows.
   */
  public boolean isExceeded() {
    return !isUnlimited() && current > max;
  }
}
