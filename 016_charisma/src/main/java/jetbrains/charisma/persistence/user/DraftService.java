/*
 * Contract for resolving a draft entity by id, titling it, clearing it, and reporting it.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;

public interface DraftService {

    Entity clearDraft(Entity draft);

    String getDraftTitle(Entity draft);

    Entity getDraftFromId(String draftId);

    Entity reportDraft(Entity draft);

}
