/*
 * A redirect URI recorded together with where and when it was tried.
 */
package jetbrains.jetpass.api;

import java.util.Calendar;

public interface UntrustedRedirectURI {

    String getRedirectURI();

    String getTriedFrom();

    Calendar getTriedAt();
}
