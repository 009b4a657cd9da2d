/*
 * Displays user entities as custom-field values and puts them in order. renderValue shows the full
 * name at FULL detail and the login at every other level. The SortableValueRenderer sorting hooks
 * always use the login as the key, either eagerly through NamedEntity wrappers or through a sort
 * run by the store. Eager sorting is turned off at FULL detail, where the text shown is the full
 * name and not the login.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.plugins.NamedEntity;
import jetbrains.charisma.plugins.SortableValueRenderer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserFieldValueRenderer extends SortableValueRenderer<Entity> {
  protected static Log log = LogFactory.getLog(UserFieldValueRenderer.class);

  public UserFieldValueRenderer(String nullValueText) {
    super(nullValueText);
  }

  public String renderValue(Entity value, DetalizationLevel level) {
    switch (level) {
      case FULL:
        // A null or empty fullName falls back to login, and a missing login falls back to "<no
        // user>". For example, fullName "" with login "jdoe" renders as "jdoe".
        return isEmpty(PrimitiveAssociationSemantics.<String>get(value, "fullName", String.class, null)) ?
          PrimitiveAssociationSemantics.<String>get(value, "login", String.class, "<no user>") :
          PrimitiveAssociationSemantics.<String>get(value, "fullName", String.class, null);
      default:
        return PrimitiveAssociationSemantics.<String>get(value, "login", String.class, "<no user>");
    }
  }

  protected boolean isEagerSortSupported(DetalizationLevel detalizationLevel) {
    // The eager wrappers sort by login, so eager sorting gives the shown order only below FULL
    // detail.
    return detalizationLevel != DetalizationLevel.FULL;
  }

  protected List<NamedEntity<Entity>> wrapValuesForEagerSort(Iterable<Entity> values) {
    return Sequence.fromIterable(values).select(new ISelector<Entity, NamedEntity<Entity>>() {
      public NamedEntity<Entity> select(Entity it) {
        return new NamedEntity<Entity>(it, PrimitiveAssociationSemantics.<String>get(it, "login", String.class, "<no user>"));
      }
    }).toListSequence();
  }

  protected Iterable<Entity> sort(Iterable<Entity> values) {
    // Store-backed iterables are sorted by login, ascending, inside the persistent transaction,
    // starting from the iterable's source. The result is wrapped back into the current transient
    // session. Any other iterable falls through to the slower query sort, which logs a warning.
    if (values instanceof EntityIterableBase) {
      // sort by login via the persistent transaction
      TransientStoreSession session = DnqUtils.getCurrentTransientSession();
      EntityIterableBase entityIterable = (EntityIterableBase) values;
      EntityIterableBase source = entityIterable.getSource();
      return session.createPersistentEntityIterableWrapper(session.getPersistentTransaction().sort("User", "login", source, true));
    }
    if (log.isWarnEnabled()) {
      log.warn("Slow sorting of users iterable set applied: " + values);
    }
    return QueryOperations.query(values, "User", new SortByProperty(null, "login", true));
  }

  /**
   * Returns true for null and for a zero-length string, so text made only of spaces counts as
   * non-empty.
   */
  public static boolean isEmpty(String text) {
    return text == null || text.length() == 0;
  }
}
