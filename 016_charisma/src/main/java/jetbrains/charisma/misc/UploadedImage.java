package jetbrains.charisma.misc;

import jetbrains.exodus.entitystore.Entity;

/**
 * Drop this interface to an entity which has to support uploaded images.
 */
public interface UploadedImage {
    /**
     * Persisted file entity, or null; getUploadedFile returns a session upload handle, or null.
     */
    Entity getSavedFile();

    String getUploadedFile();

    void setUploadedFile(String uploadedFile);
}
