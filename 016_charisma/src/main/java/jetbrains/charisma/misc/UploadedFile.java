/*
 * Holds an uploaded file's bytes and metadata, both declared non-null.
 */
package jetbrains.charisma.misc;

import jetbrains.teamsys.dnq.runtime.files.FileMeta;

import org.jetbrains.annotations.NotNull;

public interface UploadedFile {

    @NotNull
    byte[] getContent();

    @NotNull
    FileMeta getMeta();
}
