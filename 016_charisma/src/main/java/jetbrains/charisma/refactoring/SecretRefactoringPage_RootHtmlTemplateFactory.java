/*
 * Creates "SecretRefactoringPage" root components. The no-argument create gives a bare component,
 * and the three-argument create passes parent, base name and parameters to the component's
 * constructor.
 */
package jetbrains.charisma.refactoring;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SecretRefactoringPage_RootHtmlTemplateFactory implements ITemplateFactory {
  public SecretRefactoringPage_RootHtmlTemplateFactory() {

  }

  public TemplateComponent create() {
    return new SecretRefactoringPage_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String baseName, Map<String, Object> parameters) {
    return new SecretRefactoringPage_RootHtmlTemplateComponent(parent, baseName, parameters);
  }
}
