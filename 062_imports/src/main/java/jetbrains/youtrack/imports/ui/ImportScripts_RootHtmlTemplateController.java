/*
 * Builds the page for the ImportScripts root template. createAction wraps the "entityId" request
 * value in an IdParameter and returns a transactional Action tied to the window id. When asked for
 * its component, the Action nests an ImportScripts root component inside a SmartAdmin layout. Both
 * share one parameter map, which the container fills while it is the builder context's current
 * component. If the container denies access, the requested URL is saved and null is returned in
 * place of the layout.
 */
package jetbrains.youtrack.imports.ui;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartadmin.common.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class ImportScripts_RootHtmlTemplateController extends RootTemplateController {

    /**
     * Registers this controller under the template name "ImportScripts", the same name the Action
     * passes to its own superclass.
     */
    public ImportScripts_RootHtmlTemplateController() {
        super("ImportScripts");
    }

    /**
     * The raw entity id is stored under the name "entityId" so that getActionParameterNames can
     * report it. The last argument, true, makes every action created here transactional.
     */
    public ActionController createAction(String entityIdParam, final String windowId) {
        IdParameter entityIdParamParam = new IdParameter("entityId", entityIdParam);
        ImportScripts_RootHtmlTemplateController.Action action = new ImportScripts_RootHtmlTemplateController.Action(windowId, this, entityIdParamParam, true);
        return action;
    }

    private static class Action extends TemplateActionController {

        public Action(String actionInstanceId, ActionFactory factory, IdParameter entityIdParam, boolean transactional) {
            super("ImportScripts", actionInstanceId, factory, transactional);
            setIdParameter(entityIdParam);
        }

        @Override
        protected String[] getActionParameterNames() {
            // Must list the same name given to the IdParameter in createAction, or the entity id
            // would not be recognised as an action parameter.
            return new String[]{"entityId"};
        }

        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
            String templateName = "ImportScripts";
            // The first character is upper-cased. That value is used both as the current template
            // name and as the container's ref name.
            templateName = StringUtils.substring(templateName, 0, 1).toUpperCase() + StringUtils.substring(templateName, 1);
            builderContext.setCurrentTemplateName(templateName);

            // One map is handed to the layout and later filled by the container, so the layout
            // sees whatever parameters the container sets.
            Map<String, Object> params = MapSequence.fromMap(new HashMap<String, Object>());
            LayoutComponent composite = new SmartAdmin_LayoutComponent(Action.this, params);
            composite.setRefName(composite.getTemplateName());
            builderContext.setCurrentLayoutName("SmartAdmin");
            TemplateComponent container = new ImportScripts_RootHtmlTemplateComponent(Action.this, composite, templateName, null);
            composite.setNestedTemplateComponent(container);
            container.setRefName(templateName);

            // The container is pushed before filling parameters and checking access so both calls
            // resolve against it. It is popped only on the granted path.
            builderContext.pushCurrentTemplateComponent(container);
            container.fillTemplateParameters(params, builderContext);

            if (!container.hasAccess(builderContext)) {
                SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
                StringBuilder sb = new StringBuilder();
                // For example, a request to a page URL with query "a=1" is saved as that URL plus
                // "?a=1", so the user can be sent back after signing in.
                sb.append(BaseApplication.getRequest().getRequestURL()).append("?").append(BaseApplication.getRequest().getQueryString());
                securityNavigator.saveRequestedUrl(sb.toString());
                return null;
            }
            builderContext.popCurrentTemplateComponent();

            // The layout, not the container, is returned; the container renders nested inside it.
            return composite;
        }

    }
}
