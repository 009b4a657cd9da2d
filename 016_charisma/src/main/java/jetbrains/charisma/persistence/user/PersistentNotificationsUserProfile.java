/*
 * Exposes a user's notification and auto-watch settings and muted threads through the
 * NotificationsUserProfile interface, reading and writing them on the entity reached through the
 * user's "profile" link. Nothing is cached. Each setting and muted-thread method resolves the
 * profile link again and goes straight to the stored property, so changes made elsewhere show at
 * once. Several settings are stored with inverted meaning (disable..., not...) and are negated on
 * both read and write, so callers always see the positive sense. Muted threads are a to-many link
 * on the same profile entity; they can be edited one at a time or replaced as a whole.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.NotificationsUserProfile;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PersistentNotificationsUserProfile implements NotificationsUserProfile {
  /**
   * The user entity whose "profile" link holds the settings. It is fixed at construction and
   * returned unchanged by getUser.
   */
  private final Entity user;

  public PersistentNotificationsUserProfile(Entity user) {
    // Guests are refused up front. The User persistent class instance is asked whether this entity
    // is a guest, and IllegalArgumentException is thrown before the field is set, so no instance
    // ever wraps a guest.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      throw new IllegalArgumentException("Persistent user profile cannot be inited for guest user");
    }
    this.user = user;
  }

  @Override
  public boolean isNotifyOnOwnChanges() {
    // Stored with positive meaning, so the property value is returned as is.
    return (boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "notifyMeOnMychanges", Boolean.class, null);
  }

  @Override
  public boolean isJabberNotificationsEnabled() {
    // Inverted storage: the property records that Jabber notifications are off, so the result is
    // its negation. A stored false gives enabled = true.
    return !(boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "disableJabberNotifications", Boolean.class, null);
  }

  @Override
  public boolean isEmailNotificationsEnabled() {
    return !(boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "disableEmailNotifications", Boolean.class, null);
  }

  @Override
  public boolean isMentionNotificationsEnabled() {
    return !(boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "disableMentionNotifications", Boolean.class, null);
  }

  @Override
  public boolean isDuplicateClusterNotificationsEnabled() {
    // Unlike the other notification switches, this one is stored as an enable flag and is not
    // negated.
    return (boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "enableDuplicateClusterNotifications", Boolean.class, null);
  }

  @Override
  public boolean isMailboxNotificationsEnabled() {
    return !(boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "disableMailboxIntegrationNotifications", Boolean.class, null);
  }

  @Override
  public boolean isUsePlainTextEmails() {
    return (boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "plainTextEmails", Boolean.class, null);
  }

  @Override
  public boolean isAutoWatchOnComment() {
    return !(boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "notAutoWatchOnComment", Boolean.class, null);
  }

  @Override
  public boolean isAutoWatchOnVote() {
    return !(boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "notAutoWatchOnVote", Boolean.class, null);
  }

  @Override
  public boolean isAutoWatchOnUpdate() {
    // Stored positively, unlike the comment and vote auto-watch flags, which are kept as "not"
    // flags.
    return (boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "doAutoWatchOnUpdate", Boolean.class, null);
  }

  @Override
  public void setNotifyOnOwnChanges(boolean notify) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "notifyMeOnMychanges", notify, Boolean.class);
  }

  @Override
  public void setJabberNotificationsEnabled(boolean enabled) {
    // Writes the negation so the stored value matches the getter.
    // setJabberNotificationsEnabled(true) stores disableJabberNotifications = false, and
    // isJabberNotificationsEnabled then returns !false = true.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "disableJabberNotifications", !enabled, Boolean.class);
  }

  @Override
  public void setEmailNotificationsEnabled(boolean enabled) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "disableEmailNotifications", !enabled, Boolean.class);
  }

  @Override
  public void setMentionNotificationsEnabled(boolean enabled) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "disableMentionNotifications", !enabled, Boolean.class);
  }

  @Override
  public void setDuplicateClusterNotificationsEnabled(boolean enabled) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "enableDuplicateClusterNotifications", enabled, Boolean.class);
  }

  @Override
  public void setMailboxNotificationsEnabled(boolean enabled) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "disableMailboxIntegrationNotifications", !enabled, Boolean.class);
  }

  @Override
  public void setUsePlainTextEmails(boolean isPlainText) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "plainTextEmails", isPlainText, Boolean.class);
  }

  @Override
  public void setAutoWatchOnComment(boolean autoWatchOnComment) {
    // Same inversion as the getter: passing false stores notAutoWatchOnComment = true.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "notAutoWatchOnComment", !autoWatchOnComment, Boolean.class);
  }

  @Override
  public void setAutoWatchOnVote(boolean autoWatchOnVote) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "notAutoWatchOnVote", !autoWatchOnVote, Boolean.class);
  }

  @Override
  public void setAutoWatchOnUpdate(boolean autoWatchOnUpdate) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "doAutoWatchOnUpdate", autoWatchOnUpdate, Boolean.class);
  }

  @Override
  public Entity getUser() {
    return this.user;
  }

  @Override
  public Iterable<Entity> getMutedThreads() {
    // Reads the to-many link of the profile entity as it is at the time of the call.
    return AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "mutedThreads");
  }

  @Override
  public void unmuteThread(Entity issue) {
    // Removes only this issue from the link; other muted threads stay.
    DirectedAssociationSemantics.removeToMany(AssociationSemantics.getToOne(user, "profile"), "mutedThreads", issue);
  }

  @Override
  public void muteThread(Entity issue) {
    // Adds one issue to the same link that getMutedThreads reads and unmuteThread edits.
    DirectedAssociationSemantics.createToMany(AssociationSemantics.getToOne(user, "profile"), "mutedThreads", issue);
  }

  @Override
  public void setMutedThreads(Iterable<Entity> mutedThreads) {
    // rewrite the link only when the given threads differ from the stored ones
    if (!QueryOperations.isEmpty(Sequence.fromIterable(mutedThreads).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "mutedThreads")))) || !QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "mutedThreads")).disjunction(Sequence.fromIterable(mutedThreads)))) {
      // When a difference is found, the link is cleared first and then rebuilt from the given
      // threads, so stored threads missing from the argument are dropped. An empty argument with
      // stored threads leaves the link empty.
      DirectedAssociationSemantics.clearToMany(AssociationSemantics.getToOne(user, "profile"), "mutedThreads");
      // Each given thread is linked in turn, the same way muteThread links a single issue.
      Sequence.fromIterable(mutedThreads).visitAll(new IVisitor<Entity>() {
        public void visit(Entity e) {
          DirectedAssociationSemantics.createToMany(AssociationSemantics.getToOne(user, "profile"), "mutedThreads", e);
        }
      });
    }
  }
}
