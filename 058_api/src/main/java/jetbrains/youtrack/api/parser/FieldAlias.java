/*
 * Holds a field alias, made of an ordinal, an alias string, a suggestion switch and an int mask
 * built from AliasFlag values. Every constructor ends in the four-argument one, which stores the
 * values as given. The shorter constructors default the mask to ALL and shouldSuggest to true. The
 * query methods pass the mask to AliasFlag.is for the flag they ask about.
 */
package jetbrains.youtrack.api.parser;

public class FieldAlias {
  /**
   * ALL is toMask over every AliasFlag constant. The two-argument constructor uses it as its mask.
   */
  public static int ALL = AliasFlag.toMask(AliasFlag.values());
  public static int NONE = AliasFlag.toMask();

  private final int ordinal;
  private final boolean shouldSuggest;
  private final String alias;
  private int mask;

  /**
   * Defaults shouldSuggest to true.
   */
  public FieldAlias(int ordinal, String alias, int mask) {
    this(ordinal, alias, mask, true);
  }

  public FieldAlias(int ordinal, String alias, int mask, boolean shouldSuggest) {
    this.ordinal = ordinal;
    this.alias = alias;
    this.mask = mask;
    this.shouldSuggest = shouldSuggest;
  }

  public FieldAlias(int ordinal, String alias) {
    this(ordinal, alias, ALL);
  }

  /**
   * With no flags given, this yields the same mask as NONE.
   */
  public FieldAlias(int ordinal, String alias, AliasFlag... flags) {
    this(ordinal, alias, AliasFlag.toMask(flags));
  }

  public FieldAlias(int ordinal, String alias, boolean shouldSuggest, AliasFlag... flags) {
    this(ordinal, alias, AliasFlag.toMask(flags), shouldSuggest);
  }

  /** @deprecated Use {@link FieldAlias#FieldAlias(int,String,AliasFlag...)} or {@link FieldAlias#FieldAlias(int,String,int)} */
  @Deprecated
  public FieldAlias(int ordinal, String alias, boolean presentation, boolean filter, boolean sort, boolean visibility, boolean command, AliasFlag... flags) {
    // False booleans become null entries, which toMask skips. HAS can only come from the trailing flags.
    this(ordinal, alias,
      AliasFlag.toMask(new AliasFlag[]{
        presentation ? AliasFlag.PRESENTATION : null,
        filter ? AliasFlag.FILTER : null,
        sort ? AliasFlag.SORT : null,
        visibility ? AliasFlag.VISIBILITY : null,
        command ? AliasFlag.COMMAND : null,
      }) | AliasFlag.toMask(flags)
    );
  }

  public int getOrdinal() {
    return ordinal;
  }

  public String getAlias() {
    return alias;
  }

  /**
   * This is the general form of the isX methods below. Each of them is this call with a fixed
   * flag.
   */
  public boolean is(AliasFlag flag) {
    return flag.is(mask);
  }

  public boolean isSort() {
    return AliasFlag.SORT.is(mask);
  }

  public boolean isPresentation() {
    return AliasFlag.PRESENTATION.is(mask);
  }

  public boolean isFilter() {
    return AliasFlag.FILTER.is(mask);
  }

  public boolean isVisibility() {
    return AliasFlag.VISIBILITY.is(mask);
  }

  public boolean isCommand() {
    return AliasFlag.COMMAND.is(mask);
  }

  public boolean isHas() {
    return AliasFlag.HAS.is(mask);
  }

  public int getMask() {
    return mask;
  }

  /**
   * This is fixed at construction. It is true unless a constructor that takes shouldSuggest was
   * given false.
   */
  public boolean shouldSuggest() {
    return shouldSuggest;
  }
}
