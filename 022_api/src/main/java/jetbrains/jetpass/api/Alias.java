/*
 * An alternative id an item is known under, as listed by IdItem.getAliases.
 */
package jetbrains.jetpass.api;

public interface Alias {

    String getId();

    String getAction();
}
