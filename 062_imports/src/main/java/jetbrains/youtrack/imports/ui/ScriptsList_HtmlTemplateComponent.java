/*
 * Renders an HTML unordered list with one link per Script entity, in the order queryGetAll returns
 * them. Each link's href is "?entityId=" followed by the script's id, and its text is
 * "packageName/name". The id, package and name each go through HtmlStringUtil.html before they are
 * appended. The four constructors differ only in the controller, parent and ref name they hand to
 * TemplateComponent.
 */
package jetbrains.youtrack.imports.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The stored scripts, one link each; a link opens the import scripts page with that script in the
 * editor ("entityId" of the page).
 */
public class ScriptsList_HtmlTemplateComponent extends TemplateComponent {

    public ScriptsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
        // No action controller is passed here, unlike the next constructor.
        super(null, parentTemplateComponent, refName, templateParameters);
    }

    public ScriptsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, refName, templateParameters);
    }

    /**
     * The constructors that take no ref name register the component as "ScriptsList".
     */
    public ScriptsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "ScriptsList", templateParameters);
    }

    public ScriptsList_HtmlTemplateComponent() {
        super(null, null, "ScriptsList");
    }

    /**
     * Indentation is raised after the opening ul and lowered before the closing one, so each li
     * line sits one level deeper than the ul tags.
     */
    protected void renderTemplate(Map<String, Object> _params, TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<ul class=\"jt-list\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // With no stored scripts the output is just the empty ul pair.
        for (Entity script : QueryOperations.queryGetAll("Script")) {
            builderContext.appendIndent();
            builderContext.append("<li><a href=\"?entityId=");
            // The id is escaped like the visible text, so the query string carries its escaped
            // toString form.
            builderContext.append(HtmlStringUtil.html(script.getId().toString()));
            builderContext.append("\">");
            // A missing package or name reads as "", so a script without a package shows as
            // "/name" and one without a name as "package/".
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(script, "packageName", String.class, "")));
            builderContext.append("/");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(script, "name", String.class, "")));
            builderContext.append("</a></li>");
            builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
    }
}
