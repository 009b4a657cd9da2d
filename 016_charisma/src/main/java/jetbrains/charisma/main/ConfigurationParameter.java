/*
 * Maps named configuration parameters onto stored settings. Each enum constant holds one or more
 * lookup keys, an apply closure that writes a value to a settings entity or an application bean,
 * and a check closure that decides whether that write may happen. A caller gathers raw values, for
 * example with getServletInitParams, which reads every constant's keys from servlet init
 * parameters and then system properties. The caller then hands that map and a settings entity to
 * apply on each constant. apply takes the value of the last key present and writes it only if the
 * check passes or the ignore-checks system property is true. Most checks pass only while the
 * stored value is empty or unset, so a configured value fills a blank setting without replacing
 * one already stored.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.exodus.ConfigurationStrategy;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.MailSendProtocolImpl;
import jetbrains.youtrack.core.ssl.TrustStorageImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.WebLocalScope;

public enum ConfigurationParameter {
  /**
   * The apply step logs the old and new base URL and stores the new one. The check depends on
   * ConfigurationUtil.isYoutrackHosted(): when that is true, the write happens only while the
   * stored baseUrl is null or empty; otherwise the write always happens.
   */
  BASE_URL(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      if (ConfigurationParameter.log.isInfoEnabled()) {
        ConfigurationParameter.log.info("Base url updated from config parameters " + PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null) + " -> " + value);
      }
      PrimitiveAssociationSemantics.set(nc, "baseUrl", value, String.class);
      // Validation runs after the set, so it sees the value just written rather than the previous
      // one.
      ConfigurationUtil.validateBaseUrl(nc);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ConfigurationUtil.isYoutrackHosted() ? ConfigurationParameter.isEmpty_kzayex_a0a0a0a0b0(((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null))) : true;
    }
  }, "baseUrl", "jetbrains.youtrack.baseUrl"),
  /**
   * Built with the one-argument constructor, so the entity passed to apply is ignored and there is
   * no check: the domain blob on the applicationMetaData bean is overwritten whenever a value is
   * found.
   */
  DOMAIN(new _FunctionTypes._void_P1_E0<String>() {
    public void invoke(String value) {
      PrimitiveAssociationSemantics.setBlob(((Entity) ServiceLocator.getBean("applicationMetaData")), "domain", value);
    }
  }, "domain"),
  ROOT_PASSWORD(new _FunctionTypes._void_P1_E0<String>() {
    public void invoke(String value) {
      // Does nothing when no root user exists. The password is stored hashed, not as given. The
      // bundle hands its root password (the one chosen in its wizard) on as bundle.root-password.
      Entity root = UserImpl.findRoot();
      if (!(EntityOperations.equals(root, null))) {
        PrimitiveAssociationSemantics.setHashed(root, "password", value);
      }
    }
  }, "bundle.root-password", "overrideRootPassword", "jetbrains.youtrack.overrideRootPassword"),
  ENABLE_SMTP(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such as
      // "yes" or "1" stores false.
      PrimitiveAssociationSemantics.set(nc, "enableSmtp", Boolean.parseBoolean(value), Boolean.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      // Writes only while the stored flag is false, so configuration can switch SMTP on but cannot
      // switch off a flag that is already true unless checks are ignored.
      return !(((Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null)));
    }
  }, "enableSmtp", "jetbrains.youtrack.enableSmtp"),
  SMTP_HOST(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpHost", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ConfigurationParameter.isEmpty_kzayex_a0a0a0a1e(((String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null)));
    }
  }, "smtpHost", "jetbrains.youtrack.smtpHost"),
  SMTP_PORT(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // A non-numeric value makes Integer.parseInt throw NumberFormatException, which propagates
      // out of apply. The check below lets the write through only while the stored port is zero or
      // negative: a stored 0 is replaced, a stored 25 is kept.
      PrimitiveAssociationSemantics.set(nc, "smtpPort", Integer.parseInt(value), Integer.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ((Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null)) <= 0;
    }
  }, "smtpPort", "jetbrains.youtrack.smtpPort"),
  MAIL_PROTOCOL(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // The check below allows the write only while no mailProtocol entity is linked, so an
      // existing link is not replaced.
      DirectedAssociationSemantics.setToOne(nc, "mailProtocol", MailSendProtocolImpl.fromString(value));
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return EntityOperations.equals(AssociationSemantics.getToOne(nc, "mailProtocol"), null);
    }
  }, "mailProtocol", "jetbrains.youtrack.mailProtocol"),
  SMTP_FROM(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpFrom", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ConfigurationParameter.isEmpty_kzayex_a0a0a0a1h(((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null)));
    }
  }, "smtpFrom", "jetbrains.youtrack.smtpFrom"),
  SMTP_ENVELOPE_FROM(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpEnvelopeFrom", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ConfigurationParameter.isEmpty_kzayex_a0a0a0a1i(((String) PrimitiveAssociationSemantics.get(nc, "smtpEnvelopeFrom", String.class, null)));
    }
  }, "smtpEnvelopeFrom", "jetbrains.youtrack.smtpEnvelopeFrom"),
  SMTP_LOGIN(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpLogin", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ConfigurationParameter.isEmpty_kzayex_a0a0a0a1j(((String) PrimitiveAssociationSemantics.get(nc, "smtpLogin", String.class, null)));
    }
  }, "smtpLogin", "jetbrains.youtrack.smtpLogin"),
  SMTP_PASSWORD(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpPassword", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ConfigurationParameter.isEmpty_kzayex_a0a0a0a1k(((String) PrimitiveAssociationSemantics.get(nc, "smtpPassword", String.class, null)));
    }
  }, "smtpPassword", "jetbrains.youtrack.smtpPassword"),
  ENABLE_JABBER(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "enableJabber", Boolean.parseBoolean(value), Boolean.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return !(((Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null)));
    }
  }, "enableJabber", "jetbrains.youtrack.enableJabber"),
  JABBER_SERVER(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberServer", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ConfigurationParameter.isEmpty_kzayex_a0a0a0a1m(((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null)));
    }
  }, "jabberServer", "jetbrains.youtrack.jabberServer"),
  JABBER_PORT(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberPort", Integer.parseInt(value), Integer.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ((Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null)) <= 0;
    }
  }, "jabberPort", "jetbrains.youtrack.jabberPort"),
  JABBER_LOGIN(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberLogin", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ConfigurationParameter.isEmpty_kzayex_a0a0a0a1o(((String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null)));
    }
  }, "jabberLogin", "jetbrains.youtrack.jabberLogin"),
  JABBER_SERVICE_NAME(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberServiceName", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      // Writes only when the stored service name is empty and the stored jabberServer is either
      // empty or equal to the value configured under JABBER_SERVER's first key. For example, with
      // stored server "a", configured server "a" and no service name, the write happens; with
      // stored server "b", it is skipped.
      return ConfigurationParameter.isEmpty_kzayex_a0a0a0a0b51(((String) PrimitiveAssociationSemantics.get(nc, "jabberServiceName", String.class, null))) && (ConfigurationParameter.isEmpty_kzayex_a0a0a0a0a0b51(((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null))) || ((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null)).equals(getParameter(JABBER_SERVER.keys[0])));
    }
  }, "jabberServiceName", "jetbrains.youtrack.jabberServiceName"),
  JABBER_PASSWORD(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberPassword", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return ConfigurationParameter.isEmpty_kzayex_a0a0a0a1q(((String) PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null)));
    }
  }, "jabberPassword", "jetbrains.youtrack.jabberPassword"),
  /**
   * Accepts either key and passes the parsed boolean to the applicationMetaDataAux bean with no
   * check, so each apply that finds a value overwrites the setting.
   */
  COLLECT_USAGE_STATISTICS(new _FunctionTypes._void_P1_E0<String>() {
    public void invoke(String value) {
      ((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).setAllowStatisticsCollection(Boolean.parseBoolean(value));
    }
  }, "collectStatistics", "jetbrains.youtrack.statistics.enabled"),
  STATISTICS_INSTNACE_ID(new _FunctionTypes._void_P1_E0<String>() {
    public void invoke(String value) {
      // The uuid on the applicationMetaData bean is overwritten whenever a value is found; there
      // is no emptiness check.
      PrimitiveAssociationSemantics.set(((Entity) ServiceLocator.getBean("applicationMetaData")), "uuid", value, String.class);
    }
  }, "jetbrains.youtrack.statistics.uuid"),
  AUXILIARY_TRUSTSTORE(new _FunctionTypes._void_P1_E0<String>() {
    public void invoke(String storePath) {
      // Both passwords are looked up directly through getParameter, not taken from the map given
      // to apply, and may be null if neither the servlet context nor the system properties define
      // them.
      String storePassword = getParameter("jetbrains.youtrack.ssl.trustStorePassword");
      String certificatePassword = getParameter("jetbrains.youtrack.ssl.trustStoreKeyPassword");
      try {
        ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("trustStorage")), "TrustStorage")).addTrustedCerts(new File(storePath), storePassword, certificatePassword, ((Entity) ServiceLocator.getBean("trustStorage")));
      } catch (Exception e) {
        // Any failure to read or import the store is only logged, so apply returns normally and
        // later parameters are still processed.
        if (ConfigurationParameter.log.isWarnEnabled()) {
          ConfigurationParameter.log.warn("Failed to import auxiliary keystore from " + storePath, e);
        }
      }
    }
  }, "jetbrains.youtrack.ssl.trustStorePath"),
  ENABLE_PERSISTENT_NOTIFICATIONS(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "enablePersistentNotifications", Boolean.parseBoolean(value), Boolean.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      // Always allows the write, like the one-argument constructor, but receives the settings
      // entity.
      return true;
    }
  }, "jetbrains.youtrack.enablePersistentNotifications")

  ;

  /**
   * Key order matters: when several keys are present, apply uses the value of the last one. getKey
   * returns this same array.
   */
  private String[] keys;
  /**
   * Receives the raw string value and the settings entity passed to apply.
   */
  private _FunctionTypes._void_P2_E0<? super String, ? super Entity> applyClosure;
  /**
   * Returns true when the write may proceed for the current state of the settings entity.
   */
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> checkConditionClosure;

  private ConfigurationParameter(_FunctionTypes._void_P2_E0<? super String, ? super Entity> apply, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> checkClosure, String... key) {
    this.keys = key;
    this.applyClosure = apply;
    this.checkConditionClosure = checkClosure;
  }

  /**
   * Adapts a closure that needs only the value: the wrapper drops the entity, and the check always
   * returns true, so such parameters are written on every apply that finds a value.
   */
  private ConfigurationParameter(final _FunctionTypes._void_P1_E0<? super String> apply, String... key) {
    this.keys = key;
    this.applyClosure = new _FunctionTypes._void_P2_E0<String, Entity>() {
      public void invoke(String value, Entity config) {
        apply.invoke(value);
      }
    };
    this.checkConditionClosure = new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity config) {
        return true;
      }
    };
  }

  public void apply(Map<String, String> params, Entity config) {
    String value = null;
    // Every key is visited and a later non-null value replaces an earlier one. With
    // {"smtpHost":"a", "jetbrains.youtrack.smtpHost":"b"}, value ends as "b".
    for (String key : this.keys) {
      String v = MapSequence.fromMap(params).get(key);
      if (v != null) {
        value = v;
      }
    }
    // Short-circuiting means the check closure runs only when a value was found, and ignoreCheck
    // is consulted only when the check returns false. A null value, which comes from an absent
    // key, never reaches the apply closure.
    if (this.applyClosure != null && value != null && (this.checkConditionClosure.invoke(config) || ConfigurationParameter.ignoreCheck())) {
      this.applyClosure.invoke(value, config);
    }
  }

  public String[] getKey() {
    return this.keys;
  }

  /**
   * Produces the map apply expects: for every key of every constant, the value from getParameter,
   * with keys that have no value left out. The same key string appears only once even if two
   * constants listed it, because HashMap keys are unique.
   */
  public static Map<String, String> getServletInitParams() {
    Map<String, String> result = MapSequence.fromMap(new HashMap<String, String>());
    for (ConfigurationParameter param : ConfigurationParameter.values()) {
      for (String key : param.keys) {
        String value = getParameter(key);
        if (value != null) {
          MapSequence.fromMap(result).put(key, value);
        }
      }
    }
    return result;
  }

  /**
   * Returns the union of servlet init parameter names and the system property keys that are
   * Strings, which is every name getParameter could resolve.
   */
  public static Set<String> getParameterKeySet() {
    Set<String> result = SetSequence.fromSet(new HashSet<String>());
    SetSequence.fromSet(result).addSequence(ListSequence.fromList(Collections.list(WebLocalScope.getContainer().getContext().getInitParameterNames())));
    for (Object systemPropertyKey : SetSequence.fromSet(System.getProperties().keySet())) {
      if (systemPropertyKey instanceof String) {
        SetSequence.fromSet(result).addElement((String) systemPropertyKey);
      }
    }
    return result;
  }

  /**
   * Lookup order is servlet context init parameters first, then system properties. If
   * WebLocalScope or the context throws, for example outside a web request scope, the exception is
   * swallowed and the lookup continues with system properties.
   */
  public static String getParameter(String key) {
    String result = null;
    if (log.isTraceEnabled()) {
      log.trace("Get config parameter [" + key + "]");
    }
    try {
      result = WebLocalScope.getContainer().getContext().getInitParameter(key);

      if (result != null && log.isDebugEnabled()) {
        log.debug("[" + key + "] from ServletConfig.getInitParameter()");
      }
    } catch (Exception e) {
    }

    // The system property is read only when the servlet context gave no value, so a servlet init
    // parameter takes precedence over a system property with the same name.
    if (result == null) {
      try {
        result = System.getProperty(key);
        if (result != null && log.isDebugEnabled()) {
          log.debug("[" + key + "] from System.getProperty()");
        }
      } catch (Exception e) {
      }
    }
    return result;
  }

  /**
   * Substitutes defaultValue only for a missing parameter; an empty string is returned as is.
   */
  public static String getParameter(String key, String defaultValue) {
    String parameterValue = getParameter(key);
    return parameterValue == null ? defaultValue : parameterValue;
  }

  private static boolean ignoreCheck() {
    // Boolean.getBoolean reads only a system property, so this switch cannot be set through
    // servlet init parameters; any value other than "true" in any letter case leaves checks
    // enforced.
    return Boolean.getBoolean("jetbrains.youtrack.configuration.ignore_checks");
  }

  /**
   * These isEmpty helpers are identical: each returns true for null or a zero-length string, and
   * each check closure above calls its own copy.
   */
  public static boolean isEmpty_kzayex_a0a0a0a0b0(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a1e(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a1h(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a1i(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a1j(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a1k(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a1m(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a1o(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a0a0b51(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a0b51(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_kzayex_a0a0a0a1q(String str) {
    return str == null || str.length() == 0;
  }

  private static final String IGNORE_CHECKS_KEY = "jetbrains.youtrack.configuration.ignore_checks";
  /**
   * Exposes getParameter through the exodus ConfigurationStrategy interface, so names resolve with
   * the same servlet-then-system-property order.
   */
  public static final ConfigurationStrategy STRATEGY = new ConfigurationStrategy() {
    @Override
    public String getProperty(String name) {
      return getParameter(name);
    }
  };
  /**
   * This single logger is used by the constants' closures as well as by the static lookups.
   */
  protected static Log log = LogFactory.getLog(ConfigurationParameter.class);
}
