/*
 * Creates ScriptsList components for the template framework, either with the no-argument
 * constructor or with a parent component, ref name and template parameters passed straight
 * through.
 */
package jetbrains.youtrack.imports.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ScriptsList_HtmlTemplateFactory implements ITemplateFactory {

    public TemplateComponent create() {
        return new ScriptsList_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parentComponent, String refName, Map<String, Object> templateParameters) {
        return new ScriptsList_HtmlTemplateComponent(parentComponent, refName, templateParameters);
    }
}
