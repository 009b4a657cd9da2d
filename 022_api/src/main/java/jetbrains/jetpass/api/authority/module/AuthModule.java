/*
 * A named auth module with a disabled flag, an ordinal, an accounts count, a type name, a server
 * URL and the user groups listed as its auto-join groups.
 */
package jetbrains.jetpass.api.authority.module;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.authority.UserGroup;

public interface AuthModule extends NamedItem {

    Boolean isDisabled();

    Integer getOrdinal();

    Integer getAccountsSize();

    String getTypeName();

    String getServerUrl();

    Iterable<? extends UserGroup> getAutoJoinGroups();
}
