/*
 * Static helpers for showing users in the issue view. They order a user set by full name with the
 * current user moved to the front, show the current user as a localized "you" message instead of a
 * full name, and find the localized command word for the watcher field. Each call looks up its
 * services from ServiceLocator by bean name.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.l10n.LocalizationService;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;

public class UserPresentation {
  private UserPresentation() {
  }

  /**
   * Sorts ascending by fullName. If the current user is in the set, they are prepended to the
   * sorted result, and distinct then removes the duplicate entry so they appear only once.
   */
  public static Iterable<Entity> sort(Iterable<Entity> users) {
    Iterable<Entity> result = QueryOperations.query(users, "User", new SortByProperty(null, "fullName", true));
    if (QueryOperations.contains(users, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      result = QueryOperations.distinct(QueryOperations.concat(QueryOperations.singleton(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), result));
    }
    return result;
  }

  public static String name(Entity user) {
    String name;
    if (EntityOperations.equals(user, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserPresentation.You", new Object[0]);
    } else {
      name = (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    }
    return name;
  }

  /**
   * In the default locale this returns the literal "watcher". In any other locale it returns the
   * first alias of the predefined star field that is marked as a command, and throws
   * IllegalStateException if there is none.
   */
  public static String getWatcher() {
    if (((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale()) {
      return "watcher";
    } else {
      FieldAlias watcher = Sequence.fromIterable(((IField) ServiceLocator.getBean("predefinedFieldStar")).getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
        public boolean accept(FieldAlias it) {
          return it.isCommand();
        }
      });
      if (watcher != null) {
        return watcher.getAlias();
      }
      throw new IllegalStateException("Cannot find command alias for predefined field 'star'");
    }
  }
}
