package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The problems found in one imported item (an issue by its number, a link, an attachment), one
 * error per problem in the order found. An item without errors can be imported.
 */
@XmlRootElement(name = "item")
public class ItemReport {
  @XmlAttribute(name = "id")
  private String itemId;
  @XmlElements({@XmlElement(name = "error")})
  private List<ItemError> errors = new ArrayList<ItemError>();

  public ItemReport() {
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  public String getItemId() {
    return itemId;
  }

  public List<ItemError> getErrors() {
    return errors;
  }

  public void notUnique(String fieldName, String value) {
    errors.add(new ItemError(fieldName, value, "Value [" + value + "] of field [" + fieldName + "] is not unique"));
  }

  public void requireField(String fieldName) {
    errors.add(new ItemError(fieldName, null, "Field [" + fieldName + "] is required"));
  }

  /**
   * expected says what the value should have been, e.g. "number (32-bit)".
   */
  public void badFormat(String fieldName, String value, String expected) {
    errors.add(new ItemError(fieldName, value, "Value [" + value + "] of field [" + fieldName + "] has bad format, expected " + expected));
  }

  public void unknownValue(String fieldName, String value) {
    errors.add(new ItemError(fieldName, value, "Unknown value [" + value + "] of field [" + fieldName + "]"));
  }

  public void unknownField(String fieldName) {
    errors.add(new ItemError(fieldName, null, "Unknown field [" + fieldName + "]"));
  }

  /**
   * One problem: the field, the value it had (if any) and the message.
   */
  @XmlType(name = "importError")
  public static class ItemError {
    @XmlAttribute(name = "fieldName")
    private String fieldName;
    @XmlAttribute(name = "value")
    private String value;
    @XmlValue
    private String message;

    public ItemError() {
    }

    public ItemError(String fieldName, String value, String message) {
      this.fieldName = fieldName;
      this.value = value;
      this.message = message;
    }

    public String getFieldName() {
      return fieldName;
    }

    public String getValue() {
      return value;
    }

    public String getMessage() {
      return message;
    }
  }
}
