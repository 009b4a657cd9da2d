package jetbrains.charisma.smartui.colorPicker.pallete;

/**
 * The palette of the colors that field values, tags and saved searches may have. Entities store
 * only the index of their entry (e.g. a value's "colorIndex", a tag's "cssClass"); the entry gives
 * the foreground and background colors and the CSS class that paints them. Index 0, WHITE, means
 * "no color". Entries 16 to 20 run from calm to alarming; the predefined priorities use them (Minor
 * 16 ... Show-stopper 20).
 */
public enum IndexedPallete {
  WHITE(0, "#444444", "#ffffff"),
  LIGHT_GRAY(1, "#444444", "#e6e6e6"),
  GRAY(2, "#ffffff", "#8d8d8d"),
  DARK_GRAY(3, "#ffffff", "#555555"),
  LIGHT_BLUE(4, "#2b5d91", "#d8e8fa"),
  BLUE(5, "#ffffff", "#2f7dd6"),
  NAVY(6, "#ffffff", "#1f4a80"),
  LIGHT_GREEN(7, "#2d6b29", "#dcf2d9"),
  GREEN(8, "#ffffff", "#3b9c36"),
  DARK_GREEN(9, "#ffffff", "#1f5c1c"),
  LIGHT_YELLOW(10, "#7a5e00", "#fff3c4"),
  YELLOW(11, "#444444", "#f7d14a"),
  LIGHT_ORANGE(12, "#8a4b00", "#ffe3c4"),
  LIGHT_PURPLE(13, "#5b2e8a", "#eadcf8"),
  PURPLE(14, "#ffffff", "#7d4cc0"),
  PINK(15, "#ffffff", "#d6477f"),
  SPRING_GREEN(16, "#ffffff", "#6aa84f"),
  AMBER(17, "#444444", "#ffc94a"),
  ORANGE(18, "#ffffff", "#f08a24"),
  ORANGE_RED(19, "#ffffff", "#e8532a"),
  RED(20, "#ffffff", "#d11b1b");

  private final int index;
  private final String fg;
  private final String bg;

  IndexedPallete(int index, String fg, String bg) {
    this.index = index;
    this.fg = fg;
    this.bg = bg;
  }

  public int getIndex() {
    return index;
  }

  /**
   * The text color, as a CSS color.
   */
  public String getFg() {
    return fg;
  }

  /**
   * The background color, as a CSS color.
   */
  public String getBg() {
    return bg;
  }

  /**
   * The CSS class that paints an element in this entry's colors, e.g. "color-fields__field-5".
   */
  public String getCssClass() {
    return "color-fields__field-" + index;
  }

  /**
   * The entry with the given index. An index that is not set (null) or that names no entry gives
   * WHITE, the entry for "no color".
   */
  public static IndexedPallete getByIndex(Integer index) {
    if (index != null) {
      for (IndexedPallete entry : values()) {
        if (entry.index == index.intValue()) {
          return entry;
        }
      }
    }
    return WHITE;
  }

  /**
   * The CSS class of the entry with the given index (see getByIndex).
   */
  public static String getCssClassByIndex(Integer index) {
    return getByIndex(index).getCssClass();
  }
}
