/*
 * Persistent-class implementation of the FieldBundle entity type, whose values are Field entities
 * in the children link. Lookups query children by ordinal or by name, count them or list their
 * names. Usage queries find BundleProjectCustomField and BundleCustomFieldDefaults entities linked
 * to a bundle. Ordering uses the ordinal property, with name as tie-breaker, through CMP. run
 * registers the instance under the type name, and both the static constructors and the audit
 * listener reach these methods through that registered instance.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class FieldBundleImpl<T extends Entity> extends BundleImpl<T> {
    /**
     * Type name under which run registers this instance and under which the static constructors
     * look it up.
     */
    private static String __ENTITY_TYPE__ = "FieldBundle";

    public FieldBundleImpl() {
        super();
    }

    /**
     * Registers this object as the persistent class instance for FieldBundle. constructor() and
     * constructor(String) fetch the instance registered under that name, so they rely on this
     * registration having happened.
     */
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(final String name, final String __entityTypeName__) {
        Entity r = super._constructor(name, __entityTypeName__);
        return r;
    }

    @Override
    protected Entity _constructor(final String __entityTypeName__) {
        Entity r = super._constructor(__entityTypeName__);
        return r;
    }

    /**
     * Orders values by ascending ordinal and, for equal ordinals, by name. Ordinals 2 and 5 give 2
     * - 5 = -3, so the ordinal-2 value comes first. Two values with ordinal 3 named Bug and Task
     * compare by String.compareTo, which places Bug first.
     */
    public static final Comparator<Entity> CMP = new Comparator<Entity>() {
        @Override
        public int compare(Entity left, Entity right) {
            int firstOrdinal = (Integer) PrimitiveAssociationSemantics.get(left, "ordinal", Integer.class, null);
            int secondOrdinal = (Integer) PrimitiveAssociationSemantics.get(right, "ordinal", Integer.class, null);
            return secondOrdinal != firstOrdinal ? firstOrdinal - secondOrdinal : ((String) PrimitiveAssociationSemantics.get(left, "name", String.class, null)).compareTo(((String) PrimitiveAssociationSemantics.get(right, "name", String.class, null)));
        }
    };
    /**
     * Static map shared by all instances, keyed by property name. Each Callable resolves its label
     * only when called, so the localizer bean is looked up at call time rather than during class
     * initialization.
     */
    private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.<String, Callable<String>>fromMap(new HashMap<String, Callable<String>>());

    static {
        MapSequence.<String, Callable<String>>fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
            @Override
            public String call() {
                return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property", new Object[0]);
            }
        });
    }

    public Map<String, Callable<String>> getPropertyDisplayNames() {
        // The shared static map itself is returned, not a copy.
        return __PROPERTY_DISPLAY_NAMES__;
    }

    /**
     * This body throws NullPointerException for a null entity and UnsupportedOperationException
     * otherwise. A working result has to come from an override reached through the registered
     * instance.
     */
    public Iterable<Entity> getSorted(final Entity entity) {
        if (EntityOperations.equals(entity, null))
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        throw new UnsupportedOperationException("Abstract method called.");
    }

    public Iterable<Entity> sortValues(final Iterable<Entity> values, final Entity entity) {
        if (EntityOperations.equals(entity, null))
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        throw new UnsupportedOperationException("Abstract method called.");
    }

    /**
     * The id is matched against the ordinal property of children, not against an entity id. The
     * first match is returned, cast to T.
     */
    public T findElementById(final int id, final Entity entity) {
        return (T) QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "children"), "Field", new PropertyEqual("ordinal", Integer.valueOf(id))));
    }

    @NotNull
    public Comparator<Entity> getReversedComparator(Entity entity) {
        // Reverses CMP, giving descending ordinal with ties broken by name in descending order.
        // The entity argument is not used.
        return Collections.reverseOrder(CMP);
    }

    public int getHighestOrdinal(final Entity entity) {
        // Returns -1 when there are no children. Otherwise it sorts the children by ordinal
        // descending and reads the first one's ordinal, so ordinals 0, 1 and 4 give 4.
        return (QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "children")) ? -1 : (Integer) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "children"), "Field", new SortByProperty(null, "ordinal", false))), "ordinal", Integer.class, null));
    }

    public boolean isEmpty(final Entity entity) {
        return QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "children"));
    }

    public long getElementsCount(final Entity entity) {
        // Uses the to-many size of children directly instead of iterating over them.
        return AssociationSemantics.getToManySize(entity, "children");
    }

    @Override
    public Entity createCopy(final String name, final Entity entity) {
        if (EntityOperations.equals(entity, null))
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        throw new UnsupportedOperationException("Abstract method called.");
    }

    public Iterable<Entity> getElements(final Entity entity) {
        return AssociationSemantics.getToMany(entity, "children");
    }

    public Entity createElement(final String name, final Entity entity) {
        if (EntityOperations.equals(entity, null))
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        throw new UnsupportedOperationException("Abstract method called.");
    }

    /**
     * Moves every project custom field in the given project that uses this bundle over to
     * bundleCopy. The matches are collected into a list first, so the visits run over a fixed set
     * rather than a live query.
     */
    public void replaceWithCopy(final Entity project, final Entity bundleCopy, final Entity entity) {
        Sequence.fromIterable(QueryOperations.query(null, "BundleProjectCustomField", new And(new LinkEqual("project", project), new LinkEqual("bundle", entity)))).toListSequence().visitAll(new IVisitor<Entity>() {
            @Override
            public void visit(Entity it) {
                ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "BundleProjectCustomField")).moveToBundle(DnqUtils.cast(bundleCopy, "FieldBundle"), it);
            }
        });
    }

    @Override
    public Iterable<Entity> getUsagesInProjectFields(final Entity entity) {
        // Queries all BundleProjectCustomField entities in every project whose bundle link is this
        // bundle.
        return QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", entity));
    }

    @Override
    public Iterable<Entity> getDefaultsUsages(final Entity entity) {
        return QueryOperations.query(null, "BundleCustomFieldDefaults", new LinkEqual("bundle", entity));
    }

    /**
     * Projects each child to its name and drops duplicates, so two values both named Open appear
     * once.
     */
    public Iterable<String> getValuePresentations(final Entity entity) {
        return Sequence.fromIterable(AssociationSemantics.getToMany(entity, "children")).select(new ISelector<Entity, String>() {
            @Override
            public String select(Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
            }
        }).distinct();
    }

    @Override
    public boolean isLazyLoadElementsForDraft(Entity entity) {
        // large bundles are loaded lazily in drafts
        long rawCount = QueryOperations.roughCount(AssociationSemantics.getToMany(entity, "children"));
        // Large bundles are loaded lazily only above 239, as returned by roughCount: a count of
        // 240 loads lazily, 239 does not.
        return rawCount > 239L;
    }

    @Override
    public T findElementByName(final String name, final Entity entity) {
        // The name must match exactly, with no trimming here; the first child found is returned,
        // cast to T.
        return (T) QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "children"), "Field", new PropertyEqual("name", name)));
    }

    public int getValueOrdinal(final Object value, final Entity entity) {
        // Casts the value to Field and unboxes its ordinal; the entity argument is not used.
        return (Integer) PrimitiveAssociationSemantics.get(DnqUtils.cast(value, "Field"), "ordinal", Integer.class, null);
    }

    public Entity findOrCreateElement(final String name, final Entity entity) {
        // Surrounding whitespace is trimmed first, so " High " is looked up and created as "High",
        // while null stays null.
        final String newName = name == null ? null : name.trim();
        Entity newElement = DnqUtils.cast(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(entity, "FieldBundle")).findElementByName(newName, entity), "Field");
        // Both the lookup and the creation go through the registered FieldBundle instance, so
        // overrides of findElementByName and createElement apply. A new element is created only
        // when no child has the trimmed name.
        return (EntityOperations.equals(newElement, null) ? ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(entity, "FieldBundle")).createElement(newName, entity) : newElement);
    }

    public static Entity constructor(final String name) {
        // Builds a named FieldBundle through the instance registered by run, passing the type name
        // on to the superclass constructor.
        return ((FieldBundleImpl<Entity>) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
    }

    public static Entity constructor() {
        return ((FieldBundleImpl<Entity>) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }
}
