/*
 * Holds one build entry of the update feed as a JAXB-mapped value: number, version and date as
 * attributes and message as a child element, read through getters only. Instances come either from
 * unmarshalling, which uses the empty constructor, or from the two-argument constructor.
 */
package jetbrains.youtrack.maintenance.updates;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.CentralManager;

@XmlRootElement(name = "build")
@XmlType(name = "Build")
public class Build {

  @XmlAttribute(name = "number")
  private String number;

  @XmlAttribute(name = "version")
  private String version;

  @XmlAttribute(name = "date")
  private String date;

  @XmlElement(name = "message")
  private String message;

  public Build() {
  }

  /**
   * Number and version are copied from the arguments; the date is the current moment and the
   * message is a localized text, and neither depends on the arguments.
   */
  public Build(String number, String minorVersion) {
    this.number = evalNumber(number, minorVersion);
    this.version = evalVersion(number, minorVersion);
    this.date = evalDate(number, minorVersion);
    this.message = evalMessage(number, minorVersion);
  }

  public String getNumber() {
    return number;
  }

  public String getVersion() {
    return version;
  }

  public String getDate() {
    return date;
  }

  public String getMessage() {
    return message;
  }

  private String evalNumber(String number, String minorVersion) {
    return number;
  }

  private String evalVersion(String number, String minorVersion) {
    return minorVersion;
  }

  /**
   * Formats the current time in the default zone with the full date-time style in English, so the
   * value reflects when the object was constructed.
   */
  private String evalDate(String number, String minorVersion) {
    return DateTimeOperations.print(DateTimeOperations.convert(System.currentTimeMillis(), DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH);
  }

  private String evalMessage(String number, String minorVersion) {
    // Fills the localized message key with the application name and version, both taken from the
    // central manager bean.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Build.{0}_{1}_is_available", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
  }
}
