/*
 * A named item that also gives a home URL, an icon URL, a vendor and an application name.
 */
package jetbrains.jetpass.api;

public interface HeaderItem extends NamedItem {

    String getHomeUrl();

    String getIconUrl();

    String getVendor();

    String getApplicationName();
}
