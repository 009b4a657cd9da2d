package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Project custom field whose values are users taken from a users bundle ("bundle" link). Its
 * defaults are an ordered to-many "defaultUsers" link, and the order is kept in int properties.
 */
public class UserProjectCustomFieldImpl extends ProjectCustomFieldImpl {

  private static String __ENTITY_TYPE__ = "UserProjectCustomField";
  private static final String ASSOCIATION_ORDER = "_int_association_order_UserProjectCustomField_defaultUsers";
  private static final String ELEMENT_ORDER = "_int_element_order_UserProjectCustomField_defaultUsers";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, Entity prototype, String entityType) {
    return super._constructor(project, prototype, entityType);
  }

  @Override
  public void executeBeforeFlushTrigger(Entity thisEntity) {
    super.executeBeforeFlushTrigger(thisEntity);
    // Default-value change handling runs after the superclass trigger.
    processDefaultValuesChange(thisEntity);
  }

  @Override
  public Entity getBundle(Entity thisEntity) {
    return AssociationSemantics.getToOne(thisEntity, "bundle");
  }

  @Override
  public Entity getOldBundle(Entity thisEntity) {
    // The bundle as it was before the changes made in the current transient session.
    return ((Entity) AssociationSemantics.getOldValue(((TransientEntity) thisEntity), "bundle"));
  }

  /**
   * A value is a user of the field's bundle, found by login. A string equal to nullValueText
   * (ignoring case) means "no value"; anything else is rejected.
   */
  @Override
  public Object createValueFromString(String valueString, Entity thisEntity) {
    Entity user = findUser(valueString, thisEntity);
    if (!(EntityOperations.equals(user, null))) {
      return user;
    }
    if (valueString != null && valueString.equalsIgnoreCase(((String) PrimitiveAssociationSemantics.get(thisEntity, "nullValueText", String.class, null)))) {
      return null;
    }
    String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.Can_t_create_value_from_string_{0}_for_field_{1}", valueString, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(thisEntity, "prototype"), "name", String.class, null));
    // A removed field raises the error without a reference to itself. Otherwise the error is tied
    // to this field.
    throw EntityOperations.isRemoved(thisEntity) ? new ConstraintsValidationException(new UserConstraintValidationException(message)) : new ConstraintsValidationException(new UserConstraintValidationException(message, (TransientEntity) thisEntity));
  }

  @Override
  public Object createValueFromStringSafe(String valueString, Entity thisEntity) {
    return findUser(valueString, thisEntity);
  }

  @Override
  public boolean canCreateValueFromString(String valueString, Entity thisEntity) {
    return super.canCreateValueFromString(valueString, thisEntity) || !(EntityOperations.equals(findUser(valueString, thisEntity), null));
  }

  /**
   * The user of the field's bundle with the given login, or null when there is none (or no bundle).
   */
  private Entity findUser(String login, Entity thisEntity) {
    Entity bundle = AssociationSemantics.getToOne(thisEntity, "bundle");
    if (login == null || login.length() == 0 || EntityOperations.equals(bundle, null)) {
      return null;
    }
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).findUserByLogin(login, bundle);
  }

  protected void clearDefaults(final Entity thisEntity) {
    DirectedAssociationSemantics.clearToMany(thisEntity, "defaultUsers");
    // Resets the order counter together with the link, so the next default added gets order 256.
    PrimitiveAssociationSemantics.set(thisEntity, ASSOCIATION_ORDER, 0, Integer.class);
  }

  /**
   * Replaces the defaults with the given users, in their iteration order: each added user gets
   * the counter plus 256 as its order (256, 512, 768, ...), kept on the user entity itself.
   */
  public void setDefaultValues(Iterable<Entity> users, final Entity thisEntity) {
    clearDefaults(thisEntity);
    Sequence.fromIterable(users).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        DirectedAssociationSemantics.createToMany(thisEntity, "defaultUsers", it);
        PrimitiveAssociationSemantics.set(it, ELEMENT_ORDER, PrimitiveAssociationSemantics.set(thisEntity, ASSOCIATION_ORDER, (((Integer) PrimitiveAssociationSemantics.get(thisEntity, ASSOCIATION_ORDER, Integer.class, 0)) + 256), Integer.class), Integer.class);
      }
    });
  }

  private Iterable<Entity> getSortedDefaultUsers(Entity thisEntity) {
    return QueryOperations.query(AssociationSemantics.getToMany(thisEntity, "defaultUsers"), "User", new SortByProperty(null, ELEMENT_ORDER, true));
  }

  /**
   * A single-value field gives only its first default (a one-element sequence, whose element is
   * null when there are no defaults); a multi-value field gives all defaults in order.
   */
  @Override
  public Iterable<Object> getDefaultValues(Entity thisEntity) {
    if (!(((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.getToOne(thisEntity, "prototype")))) {
      return Sequence.<Object>singleton(QueryOperations.getFirst(getSortedDefaultUsers(thisEntity)));
    }
    return Sequence.fromIterable(getSortedDefaultUsers(thisEntity)).select(new ISelector<Entity, Object>() {
      public Object select(Entity it) {
        return it;
      }
    });
  }

  @Override
  public Entity clone(Entity prototype, Entity thisEntity) {
    Entity newField = DnqUtils.<Entity>cast(super.clone(prototype, thisEntity), __ENTITY_TYPE__);
    // The clone shares the source's bundle and copies its default users in their stored order.
    DirectedAssociationSemantics.setToOne(newField, "bundle", AssociationSemantics.getToOne(thisEntity, "bundle"));
    ((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(newField, __ENTITY_TYPE__)).setDefaultValues(getSortedDefaultUsers(thisEntity), newField);
    return newField;
  }

  @Override
  protected boolean shouldSetDefaultValuesForDrafts(Entity thisEntity) {
    // Defaults are applied to drafts only for a new field, or when the default users changed in
    // the current transaction.
    return EntityOperations.isNew(thisEntity) || EntityOperations.hasChanges((TransientEntity) thisEntity, "defaultUsers");
  }

  /**
   * Binds the field to newBundle; only the default users that belong to newBundle stay defaults,
   * in their order.
   */
  public void moveToBundleSync(Entity newBundle, Entity thisEntity) {
    DirectedAssociationSemantics.setToOne(thisEntity, "bundle", newBundle);
    final Iterable<Entity> bundleUsers = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(newBundle, "UsersBundle")).getUsers(newBundle);
    Iterable<Entity> newDefaults = Sequence.fromIterable(getSortedDefaultUsers(thisEntity)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(bundleUsers, it);
      }
    }).toListSequence();
    setDefaultValues(newDefaults, thisEntity);
  }

  /**
   * Makes the values of the project's issues fit the field's bundle: users outside the bundle are
   * dropped, and an issue left with no user gets the defaults when the field may not be empty.
   * Issues are read page by page, flushing after each page.
   */
  public void updateIssueDefaultsRaw(final Entity thisEntity) {
    Entity project = AssociationSemantics.getToOne(thisEntity, "project");
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(project, "issues"))) {
      return;
    }
    final Entity prototype = AssociationSemantics.getToOne(thisEntity, "prototype");
    Entity bundle = AssociationSemantics.getToOne(thisEntity, "bundle");
    final Iterable<Entity> bundleUsers = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle);
    final int pageSize = 100;
    DnqUtils.getCurrentTransientSession().flush();
    int processed = 0;
    boolean goon = true;
    while (goon) {
      goon = false;
      Iterable<Entity> page = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(project, "issues"), processed), pageSize)).toListSequence();
      for (Entity issue : Sequence.fromIterable(page)) {
        Iterable<Object> newValues = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValues(issue, prototype)).where(new IWhereFilter<Object>() {
          public boolean accept(Object it) {
            return it != null && QueryOperations.contains(bundleUsers, DnqUtils.<Entity>cast(it, "User"));
          }
        }).toListSequence();
        CustomFieldPrototypeImpl prototypeImpl = (CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
        if (Sequence.fromIterable(newValues).isEmpty() && !(((Boolean) PrimitiveAssociationSemantics.get(thisEntity, "canBeEmpty", Boolean.class, null)))) {
          prototypeImpl.setValues(issue, getDefaultValues(thisEntity), prototype);
        } else {
          prototypeImpl.setValues(issue, newValues, prototype);
        }
        processed++;
        goon = true;
      }
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  public static Entity constructor(Entity project, Entity prototype) {
    return ((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }
}
