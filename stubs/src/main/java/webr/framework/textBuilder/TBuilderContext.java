// Stand-in for the webr web framework's text builder, written from the project's callers.
package webr.framework.textBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;

/**
 * Collects the text that templates write. Templates append text with indentation, open named
 * content blocks (for example "__JAVASCRIPT_CONTENT__") whose text is emitted where a placeholder
 * of the same name stands, capture a part of the output in a saved buffer to write it back
 * escaped, and keep the stack of the components being rendered.
 */
public class TBuilderContext implements ITemplateComponentProvider {
  private static final Log log = LogFactory.getLog(TBuilderContext.class);
  private static final String INDENT = "  ";

  /**
   * Text with placeholders. A placeholder is filled with the content block of its name when the
   * text is taken.
   */
  private static class Content {
    private final List<Object> parts = new ArrayList<Object>();
    private StringBuilder tail = new StringBuilder();

    void append(CharSequence s) {
      tail.append(s);
    }

    void addPlaceholder(String name) {
      parts.add(tail);
      parts.add(new Placeholder(name));
      tail = new StringBuilder();
    }

    void render(StringBuilder out, Map<String, Content> blocks, Set<String> rendering) {
      for (Object part : parts) {
        if (part instanceof Placeholder) {
          String name = ((Placeholder) part).name;
          Content block = blocks.get(name);
          if (block != null && rendering.add(name)) {
            block.render(out, blocks, rendering);
            rendering.remove(name);
          }
        } else {
          out.append((CharSequence) part);
        }
      }
      out.append(tail);
    }

    /**
     * Takes the text before the first placeholder out of this content.
     */
    String takeResolvedPrefix() {
      StringBuilder out = new StringBuilder();
      while (!parts.isEmpty() && !(parts.get(0) instanceof Placeholder)) {
        out.append((CharSequence) parts.remove(0));
      }
      if (parts.isEmpty()) {
        out.append(tail);
        tail = new StringBuilder();
      }
      return out.toString();
    }
  }

  private static class Placeholder {
    private final String name;

    Placeholder(String name) {
      this.name = name;
    }
  }

  private final Content main = new Content();
  private final Map<String, Content> blocks = new HashMap<String, Content>();
  /**
   * Where appended text goes: the main text, an open content block, or a saved buffer.
   */
  private final Deque<Content> targets = new ArrayDeque<Content>();
  private final Deque<Content> savedBuffers = new ArrayDeque<Content>();
  private final Deque<TemplateComponent> components = new ArrayDeque<TemplateComponent>();
  private final Set<String> ids = new HashSet<String>();
  private final Set<String> scriptDependencies = new java.util.LinkedHashSet<String>();
  private final Writer writer;
  private int indent;
  private boolean indentEnabled = true;
  private String currentTemplateName;
  private String currentLayoutName;

  /**
   * A context whose text is taken with {@link #getResult()}.
   */
  public TBuilderContext() {
    this(null);
  }

  /**
   * A context that writes its text to the writer on {@link #flush()} and {@link #close()}.
   */
  public TBuilderContext(Writer writer) {
    this.writer = writer;
    targets.push(main);
  }

  public TBuilderContext append(String text) {
    if (text != null) {
      targets.peek().append(text);
    } else {
      targets.peek().append("null");
    }
    return this;
  }

  public TBuilderContext append(Object value) {
    return append(String.valueOf(value));
  }

  public void appendNewLine() {
    targets.peek().append("\n");
  }

  /**
   * Whether {@link #appendIndent()} writes the indentation.
   */
  public void setIndentEnabled(boolean indentEnabled) {
    this.indentEnabled = indentEnabled;
  }

  public void appendIndent() {
    if (!indentEnabled) {
      return;
    }
    Content target = targets.peek();
    for (int i = 0; i < indent; i++) {
      target.append(INDENT);
    }
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    if (indent > 0) {
      indent--;
    }
  }

  public int getIndent() {
    return indent;
  }

  /**
   * Text appended until {@link #endContentBlock()} goes to the named block, after the text the
   * block already holds.
   */
  public void startContentBlock(String name) {
    Content block = blocks.get(name);
    if (block == null) {
      block = new Content();
      blocks.put(name, block);
    }
    targets.push(block);
  }

  public void endContentBlock() {
    if (targets.size() > 1) {
      targets.pop();
    }
  }

  /**
   * Marks where the text of the named content block is put, whether the block is written before or
   * after this point.
   */
  public void addContentPlaceholder(String name) {
    targets.peek().addPlaceholder(name);
  }

  /**
   * Text appended from here to {@link #restoreBuffer} is captured, to be written back escaped.
   */
  public void saveBuffer() {
    Content buffer = new Content();
    savedBuffers.push(buffer);
    targets.push(buffer);
  }

  public void restoreBuffer(HtmlStringUtil.EscapeKind kind) {
    if (savedBuffers.isEmpty()) {
      throw new IllegalStateException("restoreBuffer without saveBuffer");
    }
    Content buffer = savedBuffers.pop();
    while (targets.peek() != buffer) {
      targets.pop();
    }
    targets.pop();
    StringBuilder text = new StringBuilder();
    buffer.render(text, blocks, new HashSet<String>());
    targets.peek().append(HtmlStringUtil.escape(text.toString(), kind));
  }

  /**
   * Writes the finished text, up to the first placeholder still open, to the writer.
   */
  public void flush() {
    if (writer == null) {
      return;
    }
    try {
      writer.write(main.takeResolvedPrefix());
      writer.flush();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes the remaining text, with every placeholder filled, to the writer.
   */
  public void close() {
    if (writer == null) {
      return;
    }
    try {
      writer.write(getResult());
      writer.flush();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The whole text not yet written, with every placeholder filled. Placeholders whose block was
   * never written stay empty.
   */
  public String getResult() {
    StringBuilder out = new StringBuilder();
    main.render(out, blocks, new HashSet<String>());
    return out.toString();
  }

  /**
   * The text of one content block, or null when no template wrote it.
   */
  public String getContentBlock(String name) {
    Content block = blocks.get(name);
    if (block == null) {
      return null;
    }
    StringBuilder out = new StringBuilder();
    block.render(out, blocks, new HashSet<String>());
    return out.toString();
  }

  /**
   * The id that an element attribute gets, built as {@link ParameterUtil#getParameterString} builds
   * it, so that widgets find their element. An id written twice in one page is logged.
   */
  public String checkId(String attributeName, Object... parts) {
    String id = ParameterUtil.getParameterString(attributeName, parts);
    if (!ids.add(id) && log.isDebugEnabled()) {
      log.debug("Element id written twice: " + id);
    }
    return id;
  }

  /**
   * Records a script module the written text needs, once, in the order first asked for.
   */
  public void addScriptDependency(String module) {
    scriptDependencies.add(module);
  }

  public Set<String> getScriptDependencies() {
    return scriptDependencies;
  }

  /**
   * Writes a template here, below the component being rendered: the given parameters (when not
   * null) are added to those the template already holds, then it is entered and rendered as any
   * child is.
   */
  public void render(TemplateComponent template, Map<String, Object> params) {
    if (params != null) {
      template.getTemplateParameters().putAll(params);
    }
    TemplateComponent.buildTemplateComponent(template, this);
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return components.peek();
  }

  public void pushCurrentTemplateComponent(TemplateComponent component) {
    components.push(component);
  }

  public TemplateComponent popCurrentTemplateComponent() {
    return components.pop();
  }

  /**
   * The child with this reference name that the current component had before it is built again,
   * so that a rebuilt page keeps the state of its children.
   */
  public TemplateComponent getOldChildTemplateComponent(String refName) {
    TemplateComponent current = getCurrentTemplateComponent();
    if (current == null) {
      return null;
    }
    return current.takeOldChild(refName);
  }

  /**
   * The outermost component being rendered below a layout: for a page, its root template.
   */
  public TemplateComponent getNonLayoutRootTemplateComponent() {
    TemplateComponent result = null;
    for (TemplateComponent component : components) {
      if (!(component instanceof LayoutComponent)) {
        result = component;
      } else if (((LayoutComponent) component).getNestedTemplateComponent() != null) {
        return ((LayoutComponent) component).getNestedTemplateComponent();
      }
    }
    if (result == null) {
      return null;
    }
    while (result.getParentTemplateComponent() != null && !(result.getParentTemplateComponent() instanceof LayoutComponent)) {
      result = result.getParentTemplateComponent();
    }
    return result;
  }

  public String getCurrentTemplateName() {
    return currentTemplateName;
  }

  public void setCurrentTemplateName(String name) {
    this.currentTemplateName = name;
  }

  public String getCurrentLayoutName() {
    return currentLayoutName;
  }

  public void setCurrentLayoutName(String name) {
    this.currentLayoutName = name;
  }
}
