/*
 * Sets up default security on startup and answers login, guest and root queries for users. init
 * builds a permission scheme from every DefaultRole and adds a guest user and a reporters group,
 * with names localized in the server locale. It then installs the scheme and creates root. changed
 * may later reset root's password when a system property asks for it. Login checks, merging and
 * deletion go to the security, query and merge-handler beans, which are looked up by name.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.UserMergeHandlers;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateListener;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.security.DefaultPermissionScheme;
import jetbrains.youtrack.core.security.DefaultRole;
import jetbrains.youtrack.core.security.Security;

import org.jetbrains.annotations.NotNull;

public class UserService implements ApplicationStateListener {
  private static final String DEFAULT_ROOT_PASSWORD = "root";
  public static final String GROUP = "GROUP";
  private Set<IField> acceptableFields;

  /**
   * Copies the list into a hash set, so duplicates collapse and lookups in isAcceptableField use
   * equals and hashCode; that method expects this setter to have run first.
   */
  public void setAcceptableFields(List<IField> acceptableFields) {
    this.acceptableFields = SetSequence.fromSetWithValues(new HashSet<IField>(), acceptableFields);
  }

  public void init() {
    DefaultPermissionScheme dps = new DefaultPermissionScheme();
    Sequence.fromIterable(Sequence.fromArray(DefaultRole.values())).visitAll(new IVisitor<DefaultRole>() {
      @Override
      public void visit(DefaultRole it) {
        dps.addPermissionGroup(it);
      }
    });
    // The server locale comes from the application metadata entity, so these names follow the
    // server setting rather than any user's locale.
    Locale serverLocale = ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLocaleData(((Entity) ServiceLocator.getBean("applicationMetaData")));
    dps.addUser("guest", "guest", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.user.guest.name", serverLocale), DefaultRole.OBSERVER.getName(), false);
    dps.addUserGroup(((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.group.reporters_name", serverLocale), ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.group.reporters_description", serverLocale), DefaultRole.REPORTER.getName(), false);
    dps.setAllUsersGroupPermissionGroup(DefaultRole.OBSERVER.getName());
    // The login falls back to the same constant used as the password when the configuration
    // parameter is not set.
    String rootLogin = ConfigurationParameter.getParameter("jetbrains.youtrack.root.login", DEFAULT_ROOT_PASSWORD);
    ((Security) ServiceLocator.getBean("security")).initPermissionScheme(dps);
    ((Security) ServiceLocator.getBean("security")).createRoot(rootLogin, DEFAULT_ROOT_PASSWORD, rootLogin);
  }

  public void restoreRoot(String password) {
    ((Security) ServiceLocator.getBean("security")).restoreRoot(DEFAULT_ROOT_PASSWORD, password);
  }

  public Entity checkGuest() {
    // Finds the guest by querying for the login guest directly, unlike getGuest, which asks the
    // security bean.
    return (Entity) QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", "guest")));
  }

  public Entity getGuest() {
    return ((Security) ServiceLocator.getBean("security")).getGuest();
  }

  public boolean isGuest(Entity user) {
    // A null user gives false without fetching the guest.
    return user != null && EntityOperations.equals(getGuest(), user);
  }

  public Entity getRoot() {
    return ((Security) ServiceLocator.getBean("security")).getRoot();
  }

  public Entity loginUserUsingCookies(String userLogin, String password) {
    // The guest login is accepted without checking the password at all.
    if (UserService.nullSafeEquals(userLogin, "guest")) {
      return getGuest();
    } else {
      if (userLogin == null || userLogin.length() == 0 || password == null || password.length() == 0) {
        return null;
      }
      //  Authenticate requests against User entity.
      Entity u = (Entity) QueryOperations.getFirst(QueryOperations.query(null, "User", new And(new PropertyEqual("login", userLogin), new PropertyEqual("password", password))));
      // A banned user yields null, just as a failed match does; the null check keeps isBanned from
      // being called when the query found nothing.
      if (!EntityOperations.equals(u, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
        return null;
      }
      return u;
    }
  }

  public void merge(@NotNull Entity from, @NotNull Entity into) {
    ((UserMergeHandlers) ServiceLocator.getBean("userMergeHandlers")).merge(from, into);
  }

  public void deleteWithSuccessor(@NotNull Entity toDelete, @NotNull Entity succesor) {
    ((UserMergeHandlers) ServiceLocator.getBean("userMergeHandlers")).deleteWithSuccessor(toDelete, succesor);
  }

  public boolean isAcceptableField(IField field) {
    return SetSequence.fromSet(acceptableFields).contains(field);
  }

  public void changed(ApplicationState newState) {
    // Runs only on the lifecycle-start event, and only when the JVM system property is set to
    // true, ignoring case; the reset runs inside a transaction.
    if (newState == ApplicationState.APP_LIFECYCLE_START && Boolean.getBoolean("jetbrains.charisma.restoreRootPassword")) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          restoreRoot(DEFAULT_ROOT_PASSWORD);
        }
      });
    }
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    // A null first argument equals only a null second one: (null, null) is true and (null, guest)
    // is false.
    return first != null ? first.equals(second) : first == second;
  }
}
