/*
 * A field-value cell for a new tag that also counts as an error when the current user lacks the
 * CREATE_WATCH_FOLDER permission.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.security.Permission;

public class NewTagCell extends FieldValueCell {
  public NewTagCell(int startToken, int endToken, CommandType type, IField field) {
    super(startToken, endToken, type, field);
  }

  @Override
  public boolean isError() {
    // The base error check short-circuits first. The current user is fetched from the
    // "currentUser" bean twice: once to find the persistent class and once as the permission
    // target.
    return super.isError() ||
        !((UserImpl) (Object) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }
}
