package jetbrains.charisma.event;

/**
 * Marks the changes a thread makes while the marker is added, so the events recorded for them
 * carry the marker (Event.getMarker): e.g. "silentApplyEventMarker" for changes that notify
 * nobody, "systemApplyEventMarker" for changes the system makes. Each marker bean has its own
 * bit; adds nest, and every add needs its remove.
 */
public class EventMarker {
  private static final ThreadLocal<int[]> COUNTS = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      return new int[8];
    }
  };

  private byte marker;

  /**
   * The bit of this marker, 1, 2, 4, ... 128.
   */
  public void setMarker(byte marker) {
    if (Integer.bitCount(marker & 0xFF) != 1) {
      throw new IllegalArgumentException("A marker is a single bit: " + marker);
    }
    this.marker = marker;
  }

  public byte getMarker() {
    return marker;
  }

  private int bit() {
    return Integer.numberOfTrailingZeros(marker & 0xFF);
  }

  public void add() {
    COUNTS.get()[bit()]++;
  }

  public void remove() {
    int[] counts = COUNTS.get();
    if (counts[bit()] == 0) {
      throw new IllegalStateException("Event marker " + marker + " removed more often than added");
    }
    counts[bit()]--;
  }

  /**
   * Whether this marker is added on the current thread.
   */
  public boolean isAdded() {
    return COUNTS.get()[bit()] > 0;
  }

  /**
   * The markers added on the current thread, as one byte of bits.
   */
  public static byte getCurrentMarker() {
    int[] counts = COUNTS.get();
    int result = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] > 0) {
        result |= 1 << i;
      }
    }
    return (byte) result;
  }
}
