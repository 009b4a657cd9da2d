package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A named type of the custom field metadata; subclasses say which kind of type the name denotes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class YType {
  private String name;

  public YType() {
  }

  public YType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
