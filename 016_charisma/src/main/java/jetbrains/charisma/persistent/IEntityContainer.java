/*
 * Exposes a wrapper's underlying entity and its local id, both hidden from Jackson serialization.
 */
package jetbrains.charisma.persistent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jetbrains.exodus.entitystore.Entity;

public interface IEntityContainer<T extends Entity> {
    @JsonIgnore T getWrappedEntity();
    @JsonIgnore long getEntityLocalId();
}
