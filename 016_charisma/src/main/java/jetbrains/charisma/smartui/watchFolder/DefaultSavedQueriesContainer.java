/*
 * Builds the predefined saved searches (reported by me, assigned to me, commented by me, and
 * unassigned issues in a project) from localized field aliases and message keys, and finds or
 * creates them in a user's search request. Query texts are put together from the localizer and the
 * predefined field alias holder, both fetched from the service locator on every call. The
 * `getOrTryToCreate` methods pass such a query and a localized name to one shared find-or-create
 * step that also widens sharing to the all-users group. The two mapping methods pair texts in the
 * application locale with texts in a given locale.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.keyword.IPredefinedFieldAliasesHolder;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.FieldAlias;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class DefaultSavedQueriesContainer {
  protected static Log log = LogFactory.getLog(DefaultSavedQueriesContainer.class);

  /**
   * Looks the search up by its localized name and query, and saves a new one only if no saved
   * query of `sr` already has that name. The result is null only in that name-clash case. Any
   * found or created search ends up shared with the all-users group.
   */
  @Nullable
  private static Entity createExplicitQueryByLocalizationIds(final UserSearchRequest sr, String nameLocalizationId, final String query) {
    final String localizedName = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(nameLocalizationId, ApplicationMetaDataImpl.getLocale());
    Entity result =
      SavedQueryImpl.findSavedQuery(sr, localizedName, query);
    if (EntityOperations.equals(result, null)) {
      // A search with this name but a different query already belongs to the user, so saving
      // another would duplicate the name; returning null lets callers log the conflict instead.
      if (!QueryOperations.isEmpty(QueryOperations.query(sr.getSavedQueries(), "SavedQuery", new PropertyEqual("name", localizedName)))) {
        return null;                
      }      
      result = sr.save(localizedName, query);
    }
    Entity allUsers = UserGroupImpl.getAllUsersGroup();
    // The share group is rewritten only when it differs, so the info message is logged once per
    // search that actually changed, not on every lookup.
    if (!EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(result, "WatchFolder")).getShareGroup(result), allUsers)) {
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(result, "WatchFolder")).setShareGroup(allUsers, result);
      if (log.isInfoEnabled()) {
        log.info("Share group for localized default saved search \"" + localizedName + "\" was extended to \"All Users\"");
      }
    }
    return result;
  }

  /**
   * The owner's login is read with `<no user>` as the fallback text, so a missing login still
   * produces a readable warning.
   */
  private static void warnCouldNotCreate(Entity owner, String name, String query) {
    if (log.isWarnEnabled()) {
      log.warn("Could not create localized default saved search \"" + name + "\" with query \"" + query + "\" for user " + (String) PrimitiveAssociationSemantics.get(owner, "login", String.class, "<no user>") +
        ", user has saved search with the same name and different query");
    }
  }

  /**
   * The query is built in the application locale, the same locale used for the name, so name and
   * query match what an earlier call stored. A null result is logged with the English label.
   */
  @Nullable
  public static Entity getOrTryToCreateReportedByMe(final UserSearchRequest rootSearchRequest) {
    final String query = getReportedByMeInLocale(ApplicationMetaDataImpl.getLocale());
    final Entity result = createExplicitQueryByLocalizationIds(rootSearchRequest, "youtrack.savedsearch.reported_by_me.name", query);
    if (EntityOperations.equals(result, null)) {
      warnCouldNotCreate(rootSearchRequest.getOwner(), "Reported by me", query);
    }
    return result;

  }

  @Nullable
  public static Entity getOrTryToCreateAssignedToMe(final UserSearchRequest rootSearchRequest) {
    final String query = getAssignedToMeInLocale(ApplicationMetaDataImpl.getLocale());
    final Entity result = createExplicitQueryByLocalizationIds(rootSearchRequest, "youtrack.savedsearch.assigned_to_me.name", query);
    if (EntityOperations.equals(result, null)) {
      warnCouldNotCreate(rootSearchRequest.getOwner(), "Assigned to me", query);
    }
    return result;
  }

  @Nullable
  public static Entity getOrTryToCreateCommentedByMe(final UserSearchRequest rootSearchRequest) {
    final String query = getCommentedByMeInLocale(ApplicationMetaDataImpl.getLocale());
    final Entity result = createExplicitQueryByLocalizationIds(rootSearchRequest, "youtrack.savedsearch.commented_by_me.name", query);
    if (EntityOperations.equals(result, null)) {
      warnCouldNotCreate(rootSearchRequest.getOwner(), "Commented by me", query);
    }
    return result;
  }


    /**
     * Returns null when `sr` or `undefinedAssignee` is null. When no match exists, a new search is
     * saved only if `create` is true, and its share group is set to null rather than to all users.
     */
    public static Entity findProjectLeadExplicitQuery(final UserSearchRequest sr, final String shortName, final String undefinedAssignee, final boolean create) {
    Entity result = null;
    if (sr != null && undefinedAssignee != null) {
      final String name = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.savedsearch.unassigned_in_project_name", ApplicationMetaDataImpl.getLocale(), shortName);
      final String query = getUnassignedInProjectQuery(shortName, undefinedAssignee);
      result = SavedQueryImpl.findSavedQuery(sr, name, query);
      // A missing search is saved only when the caller asked for creation; otherwise null is
      // returned as-is.
      if (EntityOperations.equals(result, null) && create) {
        result = sr.save(name, query);
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(result, "WatchFolder")).setShareGroup(null, result);        
      }
    }

    return result;
  }

  /**
   * Uses the first parsed alias of the project field that is a filter, and fills it, the project
   * short name and the undefined-assignee text into the localized query template.
   */
  public static String getUnassignedInProjectQuery(final String projectShortName, final String undefinedAssignee) {
    final FieldAlias projectField = Sequence.fromIterable(((IPredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).parse(
      ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefined_field.project", ApplicationMetaDataImpl.getLocale()))).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
          return it.isFilter();
      }
  });
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.savedsearch.unassigned_in_project_query", ApplicationMetaDataImpl.getLocale(), projectField.getAlias(), projectShortName, undefinedAssignee);
  }

  /**
   * Keys come from `localizedMsg`, values from the same keys in `locale`, paired by array index,
   * so each name maps to its translation.
   */
  public static Map<String, String> getDefaultSavedSearchesNamesMapping(Locale locale) {

    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), ((String[]) new String[]{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.reported_by_me.name"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.assigned_to_me.name"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.commented_by_me.name")})).withValues(new String[]{((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.savedsearch.reported_by_me.name", locale), ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.savedsearch.assigned_to_me.name", locale), ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.savedsearch.commented_by_me.name", locale)});

  }

  /**
   * Keys are the three queries in the application locale and values the same queries in `locale`,
   * paired by index in the order reported, assigned, commented.
   */
  public static Map<String, String> getDefaultSavedSearchesQueriesMapping(Locale locale) {
    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), ((String[]) new String[]{getReportedByMeInLocale(ApplicationMetaDataImpl.getLocale()), getAssignedToMeInLocale(ApplicationMetaDataImpl.getLocale()), getCommentedByMeInLocale(ApplicationMetaDataImpl.getLocale())})).withValues(new String[]{getReportedByMeInLocale(locale), getAssignedToMeInLocale(locale), getCommentedByMeInLocale(locale)});
  }

  /**
   * With a filter alias A and the localized "me" text M, the result is "A: M".
   */
  public static String getCommentedByMeInLocale(Locale locale) {
    final FieldAlias commenterAlias = Sequence.fromIterable(((IPredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).parse(
      ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefined_field.commented_by", locale))).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
          return it.isFilter();
      }
  });
    String commenter = commenterAlias.getAlias();
    return commenter + ": " + getMe(locale);
  }

  /**
   * Same shape as the commented-by query, built from the by field's first filter alias.
   */
  public static String getReportedByMeInLocale(Locale locale) {
    final FieldAlias byAlias = Sequence.fromIterable(((IPredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).parse(
      ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefined_field.by", locale))).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
          return it.isFilter();
      }
  });
    String by = byAlias.getAlias();
    return by + ": " + getMe(locale);
  }

  public static String getAssignedToMeInLocale(Locale locale) {
    // Only the text before the first comma is used, without trimming, so an alias list "X,Y"
    // yields "X".
    String assignee = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.supplied_field.assignee.aliases",
      locale).split(",")[0];
    return assignee + ": " + getMe(locale);
  }

  /**
   * Supplies the localized "me" value that ends every personal query.
   */
  private static String getMe(Locale locale) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.single_user_field_type.me", locale);
  }
}
