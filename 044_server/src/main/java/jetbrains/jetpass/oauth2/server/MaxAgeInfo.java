package jetbrains.jetpass.oauth2.server;

/**
 * How long an authentication cookie lives, in seconds: a session cookie for the session interval,
 * a "remember me" cookie for the remember-me interval.
 */
public interface MaxAgeInfo {

    int getSessionInterval();

    int getRememberMeInterval();
}
