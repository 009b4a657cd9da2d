package jetbrains.charisma.smartui.keyword;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IFieldValue;

/**
 * The search values that stand for users: "me", a user by login, and the "no user" value.
 */
public interface UserFieldService {
  /**
   * The "me" value of the current user, or null when the search knows no such keyword.
   */
  IFieldValue<?> findMeFieldValue();

  /**
   * The value of the user's login, or null when the search knows no such keyword.
   */
  IFieldValue<?> findUserFieldValue(Entity user);

  /**
   * The value for value as seen by me: "me" for me itself, the empty value for null, else the
   * user's own value.
   */
  IFieldValue<?> findUserFieldValue(Entity me, Entity value);

  /**
   * The values of the given users as seen by me, "me" first, then the empty value when hasEmpty,
   * then the others.
   */
  Iterable<IFieldValue<?>> findUserFieldValues(Entity me, boolean useMeValue, boolean hasEmpty, Iterable<Entity> nonEmptyUsers);

  String getNoUserDescription();

  /**
   * The avatar of the user a value stands for, or null for values that are not users.
   */
  String getAvatarUrl(IFieldValue<?> value);
}
