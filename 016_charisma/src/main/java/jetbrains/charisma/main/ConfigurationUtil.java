/*
 * Pushes notification settings from the "notificationsConfig" entity into the Spring mail sender,
 * its template message and the host-to-base-URL configuration, and hands the Jabber service to the
 * "jabberConfigurator" bean. parseConfiguration writes request parameters into that same entity
 * through ConfigurationParameter inside a transaction, then runs the SMTP and Jabber validators,
 * which throw IllegalArgumentException with a localized message. The remaining static helpers read
 * JVM system properties for hosted mode, test mode and the support address, and build the support
 * URL from the application version. Every bean is looked up through ServiceLocator on each call
 * rather than cached.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.notifications.JabberConnectionConfigurator;
import jetbrains.youtrack.api.notifications.YoutrackJabberService;
import jetbrains.youtrack.core.persistent.MailSendProtocolImpl;
import jetbrains.youtrack.core.ssl.SSLContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.controller.CentralManager;
import webr.framework.url.HostToBaseUrlConfiguration;

public class ConfigurationUtil {

  /**
   * System property key shared by isTestMode and setTestMode, so both sides always read and write
   * the same JVM-wide flag.
   */
  public static final String TEST_MODE = "jetbrains.youtrack.testMode";
  private static final String SUPPORT_EMAIL_PROPERTY = "jetbrains.youtrack.support.email";
  private static final String HOSTED_SUPPORT_EMAIL_DEFAULT = "hosted-support@vendor.example";
  private static final String SUPPORT_EMAIL_DEFAULT = "feedback@vendor.example";

  public static final int MAX_TIMEOUT_FOR_HOSTED_YOUTRACK = 60;

  /**
   * Used twice: to build per-protocol JavaMail keys such as "mail.smtp.timeout", and to select
   * which configuration parameters populateWithMailConfigurationParameters copies into the mail
   * properties.
   */
  private static final String MAIL_PARAMETER_PREFIX = "mail.";

  public static String FILE_UPLOAD_UPPER_LIMIT = "jetbrains.youtrack.fileUploadUpperLimit";

  protected static Log log = LogFactory.getLog(ConfigurationUtil.class);

  /**
   * Configures mail before Jabber; the debug flag is true only when the system property equals
   * "true", ignoring case, because Boolean.getBoolean returns false for a missing property or any
   * other value.
   */
  public static void initConfiguration(boolean asyncJabberInit) {
    configureMailSender(((JavaMailSenderImpl) ServiceLocator.<JavaMailSender>getBean("mailSender2")), (SimpleMailMessage) ServiceLocator.getBean("templateMessage2"), ((HostToBaseUrlConfiguration) ServiceLocator.getBean("hostToBaseUrlConfiguration")));
    configureJabberSender(((YoutrackJabberService) ServiceLocator.getBean("jabberService")), asyncJabberInit);
    ((CentralManager) ServiceLocator.getBean("centralManager")).setDebugMode(String.valueOf(Boolean.getBoolean("jetrbains.mps.webr.debugMode")));
  }

  /**
   * Jabber is configured synchronously here.
   */
  public static void initConfiguration() {
    initConfiguration(false);
  }

  /**
   * A null hostToBaseUrl only skips the base URL step; mail and templateMessage are dereferenced
   * whenever SMTP is enabled, and enableSmtp is unboxed, so the flag must be set on the entity.
   */
  public static void configureMailSender(JavaMailSenderImpl mail, SimpleMailMessage templateMessage, HostToBaseUrlConfiguration hostToBaseUrl) {
    Entity config = ((Entity) ServiceLocator.getBean("notificationsConfig"));
    if (hostToBaseUrl != null) {
      hostToBaseUrl.setDefaultBaseUrl(((String) PrimitiveAssociationSemantics.get(config, "baseUrl", String.class, null)));
    }

    // When SMTP is off, the sender gets an empty host and port 0 instead of keeping earlier
    // values.
    if ((Boolean) PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null)) {
      mail.setHost(((String) PrimitiveAssociationSemantics.get(config, "smtpHost", String.class, null)));
      // A port of zero or less leaves the sender's current port unchanged; smtpPort must be
      // non-null because it is unboxed.
      int port = ((Integer) PrimitiveAssociationSemantics.get(config, "smtpPort", Integer.class, null));
      if (port > 0) {
        mail.setPort(port);
      }
      // Null or empty login and password are not written, so values already on the sender stay in
      // place.
      String login = ((String) PrimitiveAssociationSemantics.get(config, "smtpLogin", String.class, null));
      if (login != null && login.length() > 0) {
        mail.setUsername(login);
      }
      String password = ((String) PrimitiveAssociationSemantics.get(config, "smtpPassword", String.class, null));
      if (password != null && password.length() > 0) {
        mail.setPassword(password);
      }
      Entity mailSendProtocol = AssociationSemantics.<Entity>getToOne(config, "mailProtocol");
      // Falls back to "smtp" when the protocol entity gives no value; the chosen name forms the
      // property keys below, so "smtps" produces "mail.smtps.timeout".
      String protocol = ((String) PrimitiveAssociationSemantics.get(mailSendProtocol, "value", String.class, "smtp"));
      mail.setProtocol(protocol);
      templateMessage.setFrom(((String) PrimitiveAssociationSemantics.get(config, "smtpFrom", String.class, null)));

      Properties props = new Properties();
      // The SSL context is built from the optional "sslKey" entity, and its socket factory is
      // registered under the protocol's "ssl.socketFactory" key.
      SSLContext sslContext = ((SSLContextFactory) ServiceLocator.getBean("sslContextFactory")).createContext(AssociationSemantics.<Entity>getToOne(config, "sslKey"));
      SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
      // Connection and read timeouts are both 30000 ms, i.e. 30 seconds.
      props.put(MAIL_PARAMETER_PREFIX + protocol + ".connectiontimeout", 30000);
      props.put(MAIL_PARAMETER_PREFIX + protocol + ".timeout", 30000);
      props.put(MAIL_PARAMETER_PREFIX + protocol + ".ssl.socketFactory", sslSocketFactory);

      String smtpEnvelopeFrom = ((String) PrimitiveAssociationSemantics.get(config, "smtpEnvelopeFrom", String.class, null));
      if (smtpEnvelopeFrom != null && smtpEnvelopeFrom.length() > 0) {
        String envelopFromDomain = getEnvelopeFromDomain(smtpEnvelopeFrom);
        if (envelopFromDomain != null && envelopFromDomain.length() > 0 &&
            ((String) PrimitiveAssociationSemantics.get(config, "smtpHost", String.class, null)).equalsIgnoreCase(envelopFromDomain)) {
          props.put(MAIL_PARAMETER_PREFIX + protocol + ".from", smtpEnvelopeFrom);
        }
      }
      // STARTTLS is switched on only for the SMTP_TLS protocol entity, and its key is always under
      // "mail.smtp." whatever the protocol name.
      if (EntityOperations.equals(mailSendProtocol, MailSendProtocolImpl.SMTP_TLS.get())) {
        props.put("mail.smtp.starttls.enable", true);
      }
      // Non-strict parsing lets JavaMail accept addresses that do not follow the address syntax
      // exactly.
      props.put("mail.mime.address.strict", false);

      // Runs after the built-in keys, so a configuration parameter with the same "mail." key
      // replaces the value set above.
      populateWithMailConfigurationParameters(props);

      mail.setJavaMailProperties(props);

    } else {
      mail.setHost("");
      mail.setPort(0);
    }
  }

  private static String getEnvelopeFromDomain(String rawAddress) {
    String domain = "";
    try {
      SingleSmtpAdressWrapper wrapper = new SingleSmtpAdressWrapper();
      wrapper.parse(rawAddress);
      String address = wrapper.getAddress();
      int indexOf = address.indexOf('@');
      if (indexOf >= 0) {
        domain = address.substring(indexOf + 1);
      }
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Cannot get domain of smtpEnvelopeFrom address", e);
      }
    }

    return domain;
  }

  /**
   * Copies only keys starting with "mail.", unchanged, from the ConfigurationParameter key set
   * into the given properties.
   */
  private static void populateWithMailConfigurationParameters(Properties properties) {
    for (String propKey : SetSequence.fromSet(ConfigurationParameter.getParameterKeySet())) {
      if (propKey.startsWith(MAIL_PARAMETER_PREFIX)) {
        properties.put(propKey, ConfigurationParameter.getParameter(propKey));
      }
    }
  }

  public static void configureJabberSender(YoutrackJabberService jabber) {
    configureJabberSender(jabber, false);
  }

  /**
   * configAsync is passed through unchanged to the configurator, which does the actual work.
   */
  public static void configureJabberSender(YoutrackJabberService jabber, boolean configAsync) {
    JabberConnectionConfigurator jabberConfigurator = (JabberConnectionConfigurator) ServiceLocator.getBean("jabberConfigurator");
    jabberConfigurator.configure(jabber, configAsync);
  }

  /**
   * A parameter that throws while applying is logged and skipped so the rest still apply, but the
   * validators' exceptions are not caught and leave this method.
   */
  public static void parseConfiguration(final Map<String, String> params) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity nc = ((Entity) ServiceLocator.getBean("notificationsConfig"));
        for (final ConfigurationParameter cp : Sequence.fromIterable(Sequence.fromArray(ConfigurationParameter.values()))) {
          try {
            if (log.isTraceEnabled()) {
              log.trace("Apply config parameter [" + Arrays.toString(cp.getKey()) + "]");
            }
            cp.apply(params, nc);
          } catch (Exception e) {
            if (log.isErrorEnabled()) {
              log.error("Error appling config parameter", e);
            }
          }
        }

        validateSmtpConfig(nc);
        validateJabberConfig(nc);
      }
    });

  }

  /**
   * Checks run in order server, login, password, port, so only the first missing value is
   * reported; a port of zero or less fails.
   */
  public static void validateJabberConfig(Entity nc) {
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null)) {
      if (isJabberServerEmpty(((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null)))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_server_is_required"));
      }
      if (isJabberLoginEmpty(((String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null)))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_from_is_required"));
      }
      if (isJabberPasswordEmpty(((String) PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null)))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_password_is_required"));
      }
      if (((Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null)) <= 0) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_port_is_required"));
      }
    }
  }


  /**
   * Checks host, then sender address, then port; the first failure throws, and nothing is checked
   * when SMTP is disabled.
   */
  public static void validateSmtpConfig(Entity nc) {
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null)) {
      if (isSmtpHostEmpty(((String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null)))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.SMTP_host_is_required"));
      }
      if (isSmtpFromEmpty(((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null)))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.SMTP_from_is_required"));
      }
      if (((Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null)) <= 0) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.SMTP_port_is_required"));
      }
    }
  }

  public static void validateBaseUrl(Entity nc) {
    if (isBaseUrlEmpty(((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null)))) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Base_URL_must_be_not_empty"));
    }
    if (((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null)).endsWith("/") || ((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null)).endsWith("\\")) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Base_URL_can_t_end_with_a_slash"));
    }
  }

  /**
   * True only when the system property equals "true", ignoring case; a missing property gives
   * false.
   */
  public static boolean isYoutrackHosted() {
    return Boolean.getBoolean("jetbrains.youtrack.hosted");
  }

  /**
   * A set support-email system property wins over both defaults; otherwise the hosted flag picks
   * the default.
   */
  public static String getSupportEmail() {
    String supportEmail = isYoutrackHosted() ? HOSTED_SUPPORT_EMAIL_DEFAULT : SUPPORT_EMAIL_DEFAULT;
    supportEmail = System.getProperty(SUPPORT_EMAIL_PROPERTY, supportEmail);
    return supportEmail;
  }

  /**
   * Always appends the application version; hosted instances also append the "domain" blob of the
   * "applicationMetaData" entity, without URL encoding.
   */
  public static String getSupportUrl() {
    StringBuilder sb = new StringBuilder("http://www.vendor.example/support/product?version=");
    sb.append(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
    if (isYoutrackHosted()) {
      sb.append("&hostedInstance=" + PrimitiveAssociationSemantics.getBlobAsString(((Entity) ServiceLocator.getBean("applicationMetaData")), "domain"));
    }
    return sb.toString();
  }

  public static boolean isTestMode() {
    return Boolean.getBoolean(TEST_MODE);
  }

  /**
   * Switch test mode on/off
   * Please keep in mind, that this mode is set globally for JVM
   *
   * @param testMode
   */
  public static void setTestMode(boolean testMode) {
    // Stores "true" or "false" as text, which isTestMode reads back via Boolean.getBoolean.
    System.setProperty(TEST_MODE, testMode + "");
  }

  /**
   * This and the following emptiness checks treat only null and zero length as empty; a value made
   * of spaces counts as set.
   */
  public static boolean isJabberServerEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isJabberLoginEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isJabberPasswordEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isSmtpHostEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isSmtpFromEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isBaseUrlEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
