package jetbrains.jetpass.api;

/**
 * An item identified by id; aliases are the other ids it is known under.
 */
public interface IdItem {

    String getId();

    Iterable<String> getAliasIds();

    Iterable<? extends Alias> getAliases();
}
