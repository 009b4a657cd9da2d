/*
 * Keeps just-uploaded images in a per-session map keyed by generated handles, so they can be shown
 * through a dispatch URL before being saved, and later turned into a persistent image file entity.
 * update builds a thumbnail from the upload, stores it in the map and sets the returned handle on
 * the UploadedImage, and getUri then prefers that handle over the saved file. Thumbnail creation
 * makes a file entity in the current transient session, which is reverted on both the failure and
 * success paths. Every access to the session map is synchronized on the map.
 */
package jetbrains.charisma.misc;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.files.PersistentImageFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

/**
 * Utility class to handle "just uploaded" files which are unsaved but which user wants to look at immediately.
 */
public class UploadedFiles {

    /**
     * Only static helpers exist, so the class cannot be instantiated.
     */
    private UploadedFiles() {
    }

    /**
     * Returns true only when a thumbnail was produced and stored; for a null file, a non-image or
     * no thumbnail it returns false and leaves the image unchanged.
     */
    public static boolean update(UploadedImage image, DiskFileItem file,
                                 int maxWidth, int maxHeight) {
        if (file != null) {
            UploadedFile thumbnail = getUploadedThumbnail(file, maxWidth, maxHeight);
            if (thumbnail != null) {
                image.setUploadedFile(saveUploadedFile(thumbnail));
                // thumbnail is saved as temporary file in session object, revert it to avoid saving thumbnail
                // into db's file store
                DnqUtils.getCurrentTransientSession().revert();
                return true;
            }
        }
        return false;
    }

    /**
     * True when there is either a saved file or a pending upload handle to link to.
     */
    public static boolean hasUri(UploadedImage file) {
        return !EntityOperations.equals(file.getSavedFile(), null) || (file.getUploadedFile() != null);
    }

    @NotNull
    public static String getUri(UploadedImage file) {
        // A pending upload handle wins over the saved file, so a fresh upload is shown even if an
        // older file is still saved.
        String up = file.getUploadedFile();
        return up == null ?
                UrlUtil.getPersistentFileUrl(file.getSavedFile(), null, null, true) :
                UrlUtil.getDispatchActionUrl("UploadedFiles", "name", new QueryParameter[]{new QueryParameter("name", up, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
    }

    @Nullable
    public static UploadedFile getUploadedFile(String handle) {
        // Returns null when the handle is not in this session's map.
        final Map<String, UploadedFile> files = getSessionMap();
        synchronized (files) {
            return files.get(handle);
        }
    }

    @NotNull
    public static String saveUploadedFile(@NotNull UploadedFile file) {
        final Map<String, UploadedFile> files = getSessionMap();
        // The handle is "upload" followed by the current time in milliseconds; it is the key
        // getUploadedFile later takes.
        final String handle = "upload" + System.currentTimeMillis();
        synchronized (files) {
            files.put(handle, file);
        }
        return handle;
    }

    private static Map<String, UploadedFile> getSessionMap() {
        // The map is stored in the session field "uploadedFiles", so uploads are visible only
        // within the same session.
        return (Map<String, UploadedFile>) BaseApplication.getSessionField("uploadedFiles");
    }

    @Nullable
    public static UploadedFile getUploadedThumbnail(@NotNull DiskFileItem item, final int maxWidth, final int maxHeight) {
        // Non-image content types return null before any entity is created, so nothing needs
        // reverting.
        if (!item.getContentType().startsWith("image/")) {
            return null;
        }
        // Builds a file entity only to produce the thumbnail; the transient session is reverted here
        // when no thumbnail results, otherwise update reverts it afterwards.
        final Entity f = PersistentFileImpl.constructor(item);
        final FileMeta meta = new FileMeta(f);
        final InputStream thumbnail = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(f, "PersistentFile")).getThumbnail(maxWidth, maxHeight, true, meta, f);
        if (thumbnail == null) {
            DnqUtils.getCurrentTransientSession().revert();
            return null;
        }
        // The buffer is sized from the file meta; the loop reads until the buffer is full or read
        // returns 0 or -1.
        final byte[] content = new byte[(int) meta.getSize()];
        int offset = 0;
        try {
            for (int n; (n = thumbnail.read(content, offset, content.length - offset)) > 0; offset += n) ;
        } catch (IOException ioe) {
            // I/O errors are rethrown unchecked, so callers see a RuntimeException rather than a
            // null thumbnail.
            throw new RuntimeException(ioe);
        }
        // Each call returns the same byte array and FileMeta instances captured here.
        return new UploadedFile() {
            @NotNull
            public byte[] getContent() {
                return content;
            }

            @NotNull
            public FileMeta getMeta() {
                return meta;
            }
        };
    }

    /**
     * Builds a persistent image file from the stored bytes with the meta's name and MIME type,
     * then sets its size explicitly from the meta.
     */
    public static Entity convertToPersistent(@NotNull UploadedFile file) {
        FileMeta meta = file.getMeta();
        final Entity newIcon = PersistentImageFileImpl.constructor(new ByteArrayInputStream(file.getContent()), meta.getName(), null, meta.getMimeType());
        PrimitiveAssociationSemantics.set((newIcon), ("size"), Long.valueOf(meta.getSize()), Long.class);
        return newIcon;
    }

}
