/*
 * Creates ScriptEditor components for the template framework, either with default settings or with
 * a given parent component, ref name and template parameter map passed through unchanged.
 */
package jetbrains.youtrack.imports.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ScriptEditor_HtmlTemplateFactory implements ITemplateFactory {

    public TemplateComponent create() {
        return new ScriptEditor_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parentComponent, String refName, Map<String, Object> templateParameters) {
        return new ScriptEditor_HtmlTemplateComponent(parentComponent, refName, templateParameters);
    }
}
