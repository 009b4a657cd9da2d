/*
 * An auth module that also tells whether it may create new users.
 */
package jetbrains.jetpass.api.authority.module;

public interface UserCreationAuthModule extends AuthModule {

    Boolean isAllowedCreateNewUsers();
}
