/*
 * Describes the state that a query parse or suggestion run works against. It covers the selected
 * issues and projects, the context projects and folders, enclosing issue folders, quoting and
 * activity flags, user and bundle lookups, and permission checks on the projects of the selected
 * issues.
 */
package jetbrains.youtrack.api.parser;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import org.jetbrains.annotations.Nullable;

public interface IContext {
  /**
   * Takes the same field entity as popEnclosingIssueFolder, and isEncloseByIssueFolder asks about
   * such a field.
   */
  void pushEnclosingIssueFolder(Entity field);

  void popEnclosingIssueFolder(Entity field);

  boolean isEncloseByIssueFolder(Entity field);

  boolean canReadUsers();

  Set<Entity> getAllCustomFieldPrototypes();

  Iterable<Entity> getSelectedIssues();

  Iterable<Entity> getSelectedProjects();

  /**
   * The predicate takes a selected project entity and returns a Boolean.
   */
  boolean allSelectedProjects(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> predicate);

  boolean allSelectedIssues(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> predicate);

  boolean isSelectedIssuesAccessible(Operation operation);

  Collection<Entity> getContextProjects();

  Iterable<Entity> getContextFolders();

  /**
   * Accepts null, as the annotation marks.
   */
  void setContextFolder(@Nullable Iterable<Entity> projectIssueFolder);

  boolean containsDrafts();

  boolean isQuotedValue();

  void setQuotedValue(boolean quotedValue);

  /**
   * May be null when no activity has been set.
   */
  @Nullable
  Activity getCurrentActivity();
  void setCurrentActivity(Activity activity);


  /**
   * The two activities a context can report: parsing a query or suggesting for one.
   */
  enum Activity {
    PARSING_QUERY,
    SUGGESTING_QUERY
  }

  Iterable<Entity> getReadPermittedAllUsersBundleProjectCustomFields();

  boolean isUserInSomeBundle(Entity user);

  Iterable<EntityId> getUserBundles(Entity user);

  Set<EntityId> getPositiveProjectIds();

  Set getChanedUsersForPrototype(Entity prototype);

  void setChanedUsersForPrototype(Entity fieldPrototype, Set users);

  boolean hasPermissionForSelectedIssuesProjects(Permission permission, Entity user);

  boolean hasPermissionForSelectedIssuesProjects(Permission permission);

  IField getPredefinedFieldVisibleTo();

  IField getPredefinedFieldStar();

  List<Entity> getUserBundlesWithAllUsers();

  boolean isVisibleGroup(Entity group);

  boolean selectedIssuesContainTag(Entity tag);

  boolean isSelectedIssuesFromSameProject();

  boolean isReporterOfAllSelectedIssues();

  boolean canTagUntagSelectedIssues(Entity tag);

  boolean canBeSetAsVisibleFor(Entity user);

  /**
   * The callback receives an Integer, the same type that IField.getIssueRange takes as its
   * callback.
   */
  _FunctionTypes._void_P1_E0<? super Integer> getNumberOfOrderedCallback();

  public Iterable<Entity> getLinkedIssues(Entity issue, boolean flag);
}
