package jetbrains.charisma.main;

/**
 * A licence limitation in time: the moment (ms) until which the licence (or its free updates)
 * holds.
 */
public class TimeLimitation extends Limitation {
  public TimeLimitation(String name, long current, long max, long unlimitedValue) {
    super(name, current, max, unlimitedValue);
  }

  /**
   * Whether the moment has passed.
   */
  @Override
  public boolean isExceeded() {
    return !isUnlimited() && getMax() < System.currentTimeMillis();
  }
}
