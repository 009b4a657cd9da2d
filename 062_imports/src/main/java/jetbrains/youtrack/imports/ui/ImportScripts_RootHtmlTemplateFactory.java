/*
 * Creates ImportScripts root components for the template framework. The no-argument form uses the
 * default constructor; the other form passes the parent component, ref name and template
 * parameters straight through.
 */
package jetbrains.youtrack.imports.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ImportScripts_RootHtmlTemplateFactory implements ITemplateFactory {

    public TemplateComponent create() {
        return new ImportScripts_RootHtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parentComponent, String refName, Map<String, Object> templateParameters) {
        return new ImportScripts_RootHtmlTemplateComponent(parentComponent, refName, templateParameters);
    }
}
