/*
 * An avatar given by a picture URL and by a URL.
 */
package jetbrains.jetpass.api.authority.profile;

public interface Avatar {

    String getPictureUrl();

    String getUrl();
}
