/*
 * Adds to Settings the session and remember-me intervals, the hash anonymization flag, a captcha
 * key pair and the debug categories.
 */
package jetbrains.jetpass.api.settings;

public interface InternalSettings extends Settings {

    Integer getSessionInterval();

    Integer getRememberMeInterval();

    Boolean isHashAnonymization();

    String getCaptchaPublicKey();

    String getCaptchaPrivateKey();

    Iterable<String> getDebugCategories();

}
