/*
 * Finds or creates a user by normalized login, then builds further state only for a new one. A new
 * user is registered, given a user-data entity from the optional factory, and passed to the ring
 * importer, whose result replaces the user. An existing user is returned unchanged.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.UserDataFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingImporter;

import org.jetbrains.annotations.NotNull;

public class UserUtil {

    @NotNull
    public static Entity findOrCreateAndImport(String login, String email, String password, String realName, UserDataFactory userDataFactory) {
        Entity user = UserImpl.findOrCreate(LoginUtils.fix(login), email, password, realName, new String[]{"login"});

        if (EntityOperations.isNew(user)) {
            DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").register(user);

            if (userDataFactory != null) {
                Entity userData = userDataFactory.createUserData();
                DirectedAssociationSemantics.setToOne(userData, "user", user);
            }

            // The imported entity returned here is what the caller gets, not the one created
            // above.
            user = ((RingImporter) ServiceLocator.getBean("ringImporter")).importUser(user);
        }
        return user;
    }

    /**
     * Tries loginBase first, then appends 1, 2, and so on until no user has the login. With "bob"
     * and "bob1" taken, the result is "bob2". Suffix 0 is never used.
     */
    public static String findUniqueUserLogin(String loginBase) {
        String login = loginBase;
        for (int uniqueSuffix = 0; !EntityOperations.equals(UserImpl.findUser(login), null); login = loginBase + uniqueSuffix) {
            uniqueSuffix++;
        }
        return login;
    }

}
