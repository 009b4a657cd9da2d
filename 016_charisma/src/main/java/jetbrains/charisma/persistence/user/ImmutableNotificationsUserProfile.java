/*
 * Notification profile with fixed values: every flag getter returns false, the user is the guest
 * supplied by the `userService` bean, and the muted threads are an empty Issue query. Every
 * setter, as well as muting and unmuting a thread, goes through `unsupported` and throws
 * UnsupportedOperationException, so callers that try to change settings fail immediately instead
 * of having the change silently dropped.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.plugins.NotificationsUserProfile;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ImmutableNotificationsUserProfile implements NotificationsUserProfile {
    public boolean isNotifyOnOwnChanges() {
        return false;
    }

    public Entity getUser() {
        // Looked up through ServiceLocator on each call rather than stored, so it always reflects
        // the bean's current guest.
        return ((UserService) ServiceLocator.getBean("userService")).getGuest();
    }

    public boolean isJabberNotificationsEnabled() {
        return false;
    }

    public boolean isEmailNotificationsEnabled() {
        return false;
    }

    public boolean isDuplicateClusterNotificationsEnabled() {
        return false;
    }

    public boolean isMailboxNotificationsEnabled() {
        return false;
    }

    public boolean isUsePlainTextEmails() {
        return false;
    }

    public boolean isAutoWatchOnComment() {
        return false;
    }

    public boolean isAutoWatchOnVote() {
        return false;
    }

    public boolean isAutoWatchOnUpdate() {
        return false;
    }

    public boolean isMentionNotificationsEnabled() {
        return false;
    }

    public Iterable<Entity> getMutedThreads() {
        // Returns an empty typed query rather than null, so callers can iterate the result without
        // a null check.
        return QueryOperations.empty("Issue");
    }

    public void setNotifyOnOwnChanges(boolean b) {
        unsupported();
    }

    public void setJabberNotificationsEnabled(boolean b) {
        unsupported();
    }

    public void setEmailNotificationsEnabled(boolean b) {
        unsupported();
    }

    public void setDuplicateClusterNotificationsEnabled(boolean b) {
        unsupported();
    }

    public void setUsePlainTextEmails(boolean b) {
        unsupported();
    }

    public void setAutoWatchOnComment(boolean enabled) {
        unsupported();
    }

    public void setAutoWatchOnVote(boolean enabled) {
        unsupported();
    }

    public void setAutoWatchOnUpdate(boolean enabled) {
        unsupported();
    }

    public void setMentionNotificationsEnabled(boolean b) {
        unsupported();
    }

    public void setMailboxNotificationsEnabled(boolean enabled) {
        unsupported();
    }

    public void unmuteThread(Entity thread) {
        unsupported();
    }

    public void muteThread(Entity thread) {
        unsupported();
    }

    public void setMutedThreads(Iterable<Entity> threads) {
        unsupported();
    }

    private void unsupported() {
        // Single throw point shared by all the mutators, so they all fail with the same exception
        // type and message.
        throw new UnsupportedOperationException("This user profile is immutable");
    }

}
