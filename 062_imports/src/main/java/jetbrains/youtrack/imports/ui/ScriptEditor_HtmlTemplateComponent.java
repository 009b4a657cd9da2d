/*
 * Renders and handles an editor for the entity in the template parameter "script". It shows a name
 * input, a script textarea, Save and Revert buttons, and, in debug mode only, a file path input.
 * With no script entity, only an empty outer div is produced. Save reads back the posted name and
 * text, trims them, writes them onto the entity and flushes the transient session, while Revert
 * asks for this component to be rendered again. The name and text are registered as plain input
 * values and persist only through save. The file path is a bound value whose populator writes it
 * to the entity directly.
 */
package jetbrains.youtrack.imports.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ApplicationManager;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ScriptEditor_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Set to an empty string each time initTemplateProperties runs.
     */
    private String evalResult;

    /**
     * Constructors that take no action controller pass null for it, and those with no parent pass
     * null for the parent.
     */
    public ScriptEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, refName, templateParameters);
    }

    public ScriptEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
        super(null, parentTemplateComponent, refName);
    }

    public ScriptEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
        super(templateActionController, null, refName, templateParameters);
    }

    public ScriptEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, refName, templateParameters);
    }

    /**
     * With no ref name given, the component is referenced as "ScriptEditor".
     */
    public ScriptEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "ScriptEditor", templateParameters);
    }

    public ScriptEditor_HtmlTemplateComponent() {
        super(null, null, "ScriptEditor");
    }

    /**
     * The widget names "save" and "revert" must match the ref paths given to the two buttons in
     * renderTemplate, or their clicks would not reach these handlers.
     */
    protected void initEventHandlers() {
        addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                save();
            }
        }));
        addEventHandler(new TemplateEventHandler(getWidget("revert").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                // Queues a refresh command response for this component so it is rendered again.
                // Nothing is written to the entity on this path.
                Widget.addCommandResponseSafe(ScriptEditor_HtmlTemplateComponent.this, HtmlTemplate.refresh(ScriptEditor_HtmlTemplateComponent.this));
            }
        }));
    }

    protected void initTemplateProperties() {
        evalResult = "";
    }

    /**
     * The outer div's id doubles as the refresh element id, so a refresh response targets that
     * div. tryRenderHidden may end rendering early, before any markup is written.
     */
    protected void renderTemplate(Map<String, Object> _params, TBuilderContext builderContext) {
        String refresherId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptEditor"));
        setRefreshElementId(refresherId);
        if (tryRenderHidden(_params, builderContext, refresherId)) {
            return;
        }
        // The outer div is always emitted, so the refresh target exists even when no script entity
        // is present.
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("scriptEditor"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Every id written into an attribute is passed through checkId and then HTML-escaped.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptEditor"))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Only a non-null script entity gets the form; a null one leaves the outer div empty.
        if (!EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("script"), null)) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("scriptNameLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptNameLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            // Built from the same labeled input name as the input's id below, so the label's for
            // attribute points at the name input.
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptName")));
            builderContext.append("\">Name</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            // The input's name is the labeled input name that save later reads back through the
            // "scriptName" widget.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptName"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("scriptName"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptName"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // Registers the field with the entity's current name and the posted value for this
            // input, then HTML-escapes the result into the value attribute. As a plain InputValue
            // it is not written to the entity here; only save stores it.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("script"), "name", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptName"), true), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"im__editor-area\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<textarea");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptText"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("scriptText"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptText"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input im__box im__input\"");
            builderContext.append(">");
            // The textarea body comes from the entity's "script" blob read as a string, registered
            // the same way as the name and escaped so markup in the script shows as text.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("script"), "script")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptText"), true), false)));
            builderContext.append("</textarea>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
            builderContext.append(">");
            // The localizer is looked up from the service locator and writes the localized Save
            // caption straight into the builder context.
            Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
            localizer.localizedMsgForTemplateContent("CommonTemplateEditor.Save", builderContext);
            builderContext.append("</button>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("revert"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("revert"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">");
            Localizer localizer1 = (Localizer) ServiceLocator.getBean("localizer");
            localizer1.localizedMsgForTemplateContent("CommonTemplateEditor.Revert", builderContext);
            builderContext.append("</button>");
            builderContext.appendNewLine();
            // The file path field is rendered only when the application runs in debug mode;
            // otherwise its binding is never registered.
            if (ApplicationManager.isDebugMode()) {
                builderContext.appendIndent();
                builderContext.append("<div class=\"jt-fieldset-pair\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<label");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filePathLabel"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePathLabel"))));
                builderContext.append("\"");
                builderContext.append(" for=\"");
                builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePath")));
                builderContext.append("\">File path</label>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<input");
                builderContext.append(" name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePath"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filePath"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePath"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // Unlike name and text, this value is bound: when the framework runs the
                // populator, the posted file path is written straight onto the entity without
                // going through save.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("script"), "filePath", String.class, null), new ValuePopulator() {
                    // The builderContext parameter here is the provider passed to populate and
                    // shadows the outer render context of the same name.
                    public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                        BoundValue<String> __bv = (BoundValue<String>) _bv;
                        PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("script"), "filePath", (Comparable) __bv.getParameterValue(String.class), String.class);
                        // Records a field binding for this entity's id and its "filePath" field
                        // alongside the value just set.
                        __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("script")).getId(), "filePath"));
                    }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePath"), true), false)));
                builderContext.append("\"/>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // Fixed help text; the apostrophe is written as an HTML entity so it stays valid
                // inside the markup.
                builderContext.append("<div class=\"jt-fieldset-descr\">File will be polled each 5 seconds, it&#39;s content will replace the script above</div>");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("");
            builderContext.appendNewLine();
        }
        // Reached on both branches, so the outer div is closed whether or not the form was
        // rendered.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    /**
     * Order matters only in that both writes happen before the flush, which persists them
     * together. The inputs are read by the widget ids of "scriptText" and "scriptName". For
     * example, a posted name "  Jira import \n" is stored as "Jira import", and a missing value
     * stays null rather than becoming an empty string.
     */
    private void save() {
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines((Entity) getTemplateParameters().get("script"), "script", trim_y5s10o_a2a0a3(((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("scriptText")).getWidgetId(), String.class))));
        PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("script"), "name", trim_y5s10o_a2a1a3(((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("scriptName")).getWidgetId(), String.class))), String.class);
        DnqUtils.getCurrentTransientSession().flush();
    }

    /**
     * Null-safe trim applied to the script text before it is stored as a blob.
     */
    public static String trim_y5s10o_a2a0a3(String str) {
        return str == null ? null : str.trim();
    }

    /**
     * Same null-safe trim, applied to the script name.
     */
    public static String trim_y5s10o_a2a1a3(String str) {
        return str == null ? null : str.trim();
    }

}
