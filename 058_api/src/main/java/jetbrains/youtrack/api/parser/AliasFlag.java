/*
 * Defines six alias capabilities, each as one bit in an int mask with a one-letter code. toMask
 * combines flags into a mask, and is tests one flag against a mask. The two decode methods turn a
 * code string or a mask back into a flag array in declaration order.
 */
package jetbrains.youtrack.api.parser;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public enum AliasFlag {
  SORT(1, 's'),
  PRESENTATION(2, 'p'),
  FILTER(3, 'f'),
  VISIBILITY(4, 'v'),
  COMMAND(5, 'c'),
  HAS(6, 'h');

  private final int flag;
  private final char code;

  AliasFlag(int bit, char code) {
    // Bits start at 1, so SORT is 2, HAS is 64, and bit 0 never carries a flag.
    this.flag = (1 << bit);
    this.code = code;
  }

  public boolean is(int mask) {
    return (mask & this.flag) != 0;
  }

  public static int toMask(AliasFlag... flags) {
    if (flags == null) return 0;
    int res = 0;
    for (AliasFlag flag : flags) {
      // Null entries add nothing, so toMask(SORT, null, FILTER) is 2 | 8 = 10.
      res |= (flag != null ? flag.flag : 0);
    }
    return res;
  }

  public static AliasFlag[] decodeFromString(String flags) {
    IListSequence sequence = ListSequence.fromList(new ArrayList<AliasFlag>());
    if (flags != null && flags.length() > 0) {
      for (AliasFlag flag : values()) {
        // Each code is looked up in the string, so order, repeats and unknown letters do not
        // matter: "fxsf" gives [SORT, FILTER].
        if (flags.indexOf(flag.code) != -1) {
          ListSequence.fromList((List) sequence).addElement(flag);
        }
      }
    }
    return (AliasFlag[]) ListSequence.fromList((List) sequence).toGenericArray(AliasFlag.class);
  }

  public static AliasFlag[] decodeFromMask(int mask) {
    IListSequence sequence = ListSequence.fromList(new ArrayList<AliasFlag>());
    for (AliasFlag flag : values()) {
      // Bits that belong to no flag are ignored.
      if ((mask & flag.flag) != 0) {
        ListSequence.fromList((List) sequence).addElement(flag);
      }
    }
    return (AliasFlag[]) ListSequence.fromList((List) sequence).toGenericArray(AliasFlag.class);
  }
}
