/*
 * The persistent class for ProjectVersion entities, built on FieldImpl. run registers this
 * instance under the entity type, and each static constructor later looks that instance up and
 * delegates to a protected _constructor overload, so run must have executed first. The main
 * constructor passes ordinal, name and bundle to FieldImpl and starts released and archived as
 * false. createCopy and copyProperties duplicate a version into another bundle.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectVersionImpl extends FieldImpl {
    /**
     * The same type key is used for registration in run and for every instance lookup in the
     * static constructors.
     */
    private static String __ENTITY_TYPE__ = "ProjectVersion";

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    /**
     * The parameter order differs from the super call, which takes the bundle first and the
     * ordinal third. Initialising both flags keeps ProjectVersionBean's unboxing of released and
     * archived from meeting null.
     */
    protected Entity _constructor(int ord, String name, Entity bundle, String _entityType_) {
        Entity entity = super._constructor(bundle, name, ord, null, _entityType_);
        PrimitiveAssociationSemantics.set(entity, "released", false, Boolean.class);
        PrimitiveAssociationSemantics.set(entity, "archived", false, Boolean.class);
        return entity;
    }

    protected Entity _constructor(String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        return entity;
    }

    protected Entity _constructor(Entity bundle, String _entityType_) {
        Entity entity = super._constructor(bundle, _entityType_);
        return entity;
    }

    /**
     * The copy is built with the bundle-only constructor, which sets neither name, ordinal nor
     * flags, so copyProperties must follow to fill them from the source.
     */
    public Entity createCopy(Entity bundle, Entity entity) {
        Entity versionsBundle = DnqUtils.cast(bundle, "ProjectVersionsBundle");
        Entity version = ProjectVersionImpl.constructor(versionsBundle);
        ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(version, "ProjectVersion")).copyProperties(entity, version);
        return version;
    }

    public void copyProperties(Entity from, Entity entity) {
        super.copyProperties(from, entity);
        Entity version = DnqUtils.cast(from, "ProjectVersion");
        // After the base copy, the three version-specific properties, releaseDate, released and
        // archived, are copied from the source cast to ProjectVersion.
        PrimitiveAssociationSemantics.set(entity, "releaseDate", (Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null));
        PrimitiveAssociationSemantics.set(entity, "released", (Comparable) PrimitiveAssociationSemantics.get(version, "released", Boolean.class, null), Boolean.class);
        PrimitiveAssociationSemantics.set(entity, "archived", (Comparable) PrimitiveAssociationSemantics.get(version, "archived", Boolean.class, null), Boolean.class);
    }

    public Object createBean(Entity entity) {
        return new ProjectVersionBean(entity);
    }

    /**
     * Used by both resource create paths, with the ordinal chosen by the caller.
     */
    public static Entity constructor(int ord, String name, Entity bundle) {
        return ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ord, name, bundle, __ENTITY_TYPE__);
    }

    public static Entity constructor() {
        return ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }

    protected static Entity constructor(Entity bundle) {
        return ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
    }
}
