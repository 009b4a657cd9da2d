/*
 * Serves a pending upload over HTTP through the dispatch action named UploadedFiles, the target
 * that UploadedFiles.getUri links to. createAction builds an Action bound to the window and the
 * request's id parameter. On entry the action converts the name parameter to a string handle and
 * looks it up in the session map. It then sends the bytes with the stored MIME type, file name and
 * size, or returns a not-found response whose localized message names the handle.
 */
package jetbrains.charisma.misc;

import java.io.ByteArrayInputStream;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;

import webr.framework.runtime.response.ResponseAction;

public class UploadedFiles_DispatchAction extends ActionFactory {
    public UploadedFiles_DispatchAction() {
        super("UploadedFiles");
    }

    public ActionController createAction(String idParameter, String windowId) {
        return new Action(windowId, this, idParameter);
    }

    private static class Action extends ActionController {
        public Action(String windowId, ActionFactory actionFactory, String idParameter) {
            super("dispatchAction", windowId, actionFactory);
            // The request id becomes the name parameter, the only one listed by
            // getActionParameterNames.
            setIdParameter(new IdParameter("name", idParameter));
        }

        protected String[] getActionParameterNames() {
            return new String[]{"name"};
        }

        protected ResponseAction doEnterAction() {
            UploadedFile file = UploadedFiles.getUploadedFile((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("name"), String.class.getName()));
            // A handle missing from this session's map, including one saved in another session,
            // gets a not-found response.
            if (file == null) {
                return ResponseFactory.getInstance().getNotFoundResponse(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UploadedFiles_DispatchAction.Uploaded_file_wasn_t_found_{name}", new Object[]{(String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("name"), String.class.getName())}));
            }
            FileMeta meta = file.getMeta();
            // The body is streamed from the in-memory content, with the length taken from the
            // metadata.
            return ResponseFactory.getInstance().getSendFileResponse(meta.getMimeType(), meta.getName(), new ByteArrayInputStream(file.getContent()), true, meta.getSize(), false);
        }
    }
}
