/*
 * Describes one attachment as an XML "value" element, e.g. <value id="..." url="...">name</value>.
 * All three parts are computed once, in the constructor, from the entity.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

@XmlRootElement(name = "value")
@XmlType(name = "AttachmentFieldValue")
public class AttachmentFieldValue {

  @XmlAttribute(name = "id")
  private String id;

  @XmlAttribute(name = "url")
  private String url;

  @XmlValue
  private String value;

  /**
   * Needed by JAXB to unmarshal; all fields stay null.
   */
  public AttachmentFieldValue() {
  }

  public AttachmentFieldValue(Entity attachment) {
    this.id = evalId(attachment);
    this.url = evalUrl(attachment);
    this.value = evalValue(attachment);
  }

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public String getValue() {
    return value;
  }

  private String evalId(Entity attachment) {
    // The id string comes from the application's central manager, not from a stored property.
    return BaseApplication.getCentralManager().toIdString(attachment);
  }

  private String evalUrl(Entity attachment) {
    // The download link is built by UrlUtil.getPersistentFileUrl, which receives the entity
    // together with the fixed arguments null, null, true, false.
    return UrlUtil.getPersistentFileUrl(attachment, null, null, true, false);
  }

  private String evalValue(Entity attachment) {
    // The element text is the attachment's stored "name" property, e.g. "log.txt".
    return (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null);
  }
}
