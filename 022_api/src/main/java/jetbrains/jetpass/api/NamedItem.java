/*
 * An id item with a name. In the remote DAOs, getFirstByName compares this name exactly and takes
 * the first item that matches.
 */
package jetbrains.jetpass.api;

public interface NamedItem extends IdItem {

    String getName();
}
