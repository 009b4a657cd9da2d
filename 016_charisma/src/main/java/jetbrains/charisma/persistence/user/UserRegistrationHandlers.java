/*
 * Passes a newly registered user to every configured handler. System and service users go through
 * registerSuperUser and all others go through register. The handler list is supplied through
 * setHandlers.
 */
package jetbrains.charisma.persistence.user;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserRegistrationHandlers {
    private List<UserRegistrationHandler> myHandlers;

    public void register(final Entity u) {
        // The system-or-service check is made once, before visiting, so every handler gets the
        // same kind of call for this user.
        final boolean isSuperOrSystem = DnqUtils.<UserImpl>getPersistentClassInstance(u, "User").isSystem(u) || DnqUtils.<UserImpl>getPersistentClassInstance(u, "User").isService(u);
        ListSequence.fromList(getHandlers()).visitAll(new IVisitor<UserRegistrationHandler>() {
            public void visit(UserRegistrationHandler it) {
                if (isSuperOrSystem) {
                    it.registerSuperUser(u);
                } else {
                    it.register(u);
                }
            }
        });
    }

    public List<UserRegistrationHandler> getHandlers() {
        return this.myHandlers;
    }

    public void setHandlers(List<UserRegistrationHandler> value) {
        this.myHandlers = value;
    }
}
