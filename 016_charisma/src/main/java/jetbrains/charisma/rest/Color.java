/*
 * An XML "color" element holding background and foreground strings, stored exactly as given.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "color")
@XmlType(name = "Color")
public class Color {

  @XmlElement(name = "bg")
  private String bg;

  @XmlElement(name = "fg")
  private String fg;

  /**
   * Used by JAXB; both fields stay null.
   */
  public Color() {
  }


  public Color(String bg, String fg) {
    this.bg = evalBg(bg, fg);
    this.fg = evalFg(bg, fg);
  }

  public String getBg() {
    return bg;
  }

  public String getFg() {
    return fg;
  }


  /**
   * Returns bg unchanged; fg is not read here.
   */
  private String evalBg(String bg, String fg) {
    return bg;
  }

  private String evalFg(String bg, String fg) {
    return fg;
  }
}
