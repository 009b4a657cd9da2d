// Stand-in for the webr web framework's file uploads, written from the project's callers.
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

/**
 * Reads the files of a multipart request before it is handled; the handlers (pages and REST
 * resources alike) get them from {@link #getFileItems()}. The temporary files go when the request
 * ends.
 */
public class FileUploadRequestProcessor implements RequestProcessor {
  private static final String ITEMS_ATTRIBUTE = FileUploadRequestProcessor.class.getName() + ".items";

  private Map<RequestProcessor, String> dependentRequestProcessors = Collections.emptyMap();
  private FileUploadParams params = new FileUploadParams();

  public void setParams(FileUploadParams params) {
    this.params = params;
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> dependentRequestProcessors) {
    this.dependentRequestProcessors = dependentRequestProcessors;
  }

  public boolean isApplicable(RequestUri requestUri) {
    HttpServletRequest request = BaseApplication.getRequest();
    return request != null && ServletFileUpload.isMultipartContent(request);
  }

  /**
   * Reads the files; answers null, so that the request goes on.
   */
  public ResponseAction processRequest(RequestUri requestUri) {
    HttpServletRequest request = BaseApplication.getRequest();
    File folder = params.getTempFolder() != null ? params.getTempFolder() : new File(System.getProperty("java.io.tmpdir"));
    ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(params.getThresholdSize(), folder));
    upload.setFileSizeMax(params.getMaxFileUploadSize());
    upload.setHeaderEncoding("UTF-8");
    List<DiskFileItem> files = new ArrayList<DiskFileItem>();
    try {
      for (FileItem item : upload.parseRequest(request)) {
        if (!item.isFormField() && item instanceof DiskFileItem && item.getName() != null && item.getName().length() > 0) {
          files.add((DiskFileItem) item);
        } else {
          item.delete();
        }
      }
    } catch (FileUploadException e) {
      for (DiskFileItem item : files) {
        item.delete();
      }
      return ResponseFactory.getInstance().getErrorResponse(400, "Cannot read the uploaded files: " + e.getMessage());
    }
    request.setAttribute(ITEMS_ATTRIBUTE, files);
    return null;
  }

  /**
   * The files uploaded with the current request; empty when there are none.
   */
  @SuppressWarnings("unchecked")
  public static Iterable<DiskFileItem> getFileItems() {
    HttpServletRequest request = BaseApplication.getRequest();
    Object items = request == null ? null : request.getAttribute(ITEMS_ATTRIBUTE);
    return items == null ? Collections.<DiskFileItem>emptyList() : (List<DiskFileItem>) items;
  }

  /**
   * Deletes the temporary files of the current request.
   */
  public static void cleanUp() {
    for (DiskFileItem item : getFileItems()) {
      item.delete();
    }
  }
}
