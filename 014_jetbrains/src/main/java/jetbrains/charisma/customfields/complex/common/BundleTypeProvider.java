/*
 * Contract for a bundle type: a key, tree keys, and creation of a named bundle.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.exodus.entitystore.Entity;

public interface BundleTypeProvider {

    String getKey();

    Iterable<String> getTreeKeys();

    Entity createBundle(String name);
}
