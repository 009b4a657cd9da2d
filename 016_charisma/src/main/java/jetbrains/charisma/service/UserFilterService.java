/*
 * Declares user search lookups and, through RenderStyle, the ways a user entity is turned into
 * display text. Each style reads user data through the persistent User class instance. The two ME
 * styles also compare the user with the one returned by the currentUser bean, so a current-user
 * context must be available when they are called.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public interface UserFilterService {
  String USER = "USER";

  Iterable<Entity> search(String value);

  Iterable<Entity> search(String value, @Nullable Iterable<Entity> iterable);

  Entity searchGreedyByLogin(String login);

  public enum RenderStyle {

    VISIBLE_NAME_LOGIN_EMAIL {
      @Override
      public String render(Entity user) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLoginAndEmail(user);
      }
    },
    ME_VISIBLE_NAME_LOGIN {
      @Override
      public String render(Entity user) {
        // When the rendered user is the current user, the localized me text replaces the name and
        // login; otherwise the visible name with login is shown.
        return EntityOperations.equals(user, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) ? me(user) : visibleNameWithLogin(user);
      }
    },
    ME_VISIBLE_NAME {
      @Override
      public String render(Entity user) {
        return EntityOperations.equals(user, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) ? me(user) : ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user);
      }
    },
    /**
     * The semicolon closes the constant list. Every constant overrides render, so the body below
     * serves only as the enum's base method, with its last argument as the fallback text.
     */
    ;

    public String render(Entity user) {
      return (String) com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
    }

    public String me(Entity user) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
        "UserFilterService.me_{0}",
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)
      );
    }

    public String visibleNameWithLogin(Entity user) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
    }
  }

}
