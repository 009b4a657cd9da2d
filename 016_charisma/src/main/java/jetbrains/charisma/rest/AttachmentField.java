/*
 * Serializes an issue's attachments as an XML "field" element under the name "attachments". Each
 * attachment entity becomes one "value" child.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "field")
@XmlType(name = "AttachmentField")
public class AttachmentField extends IssueField {

  @XmlElement(name = "value")
  private List<AttachmentFieldValue> value;

  /**
   * Used by JAXB when it unmarshals; in that case value stays null until JAXB fills it.
   */
  public AttachmentField() {
  }

  public AttachmentField(Iterable<Entity> value) {
    // The field name "attachments" is handed to IssueField.
    super("attachments");
    // The selection is evaluated at once into a new ArrayList, so the stored list does not change
    // if the source iterable does later.
    this.value = ListSequence.fromListWithValues(new ArrayList<AttachmentFieldValue>(), evalValue(value));
  }

  public List<AttachmentFieldValue> getValue() {
    return value;
  }

  /**
   * Maps each entity to an AttachmentFieldValue, in input order.
   */
  private Iterable<AttachmentFieldValue> evalValue(Iterable<Entity> value) {
    return Sequence.fromIterable((value)).select(new ISelector<Entity, AttachmentFieldValue>() {
      public AttachmentFieldValue select(Entity attachment) {
        return new AttachmentFieldValue(attachment);
      }
    });
  }
}
