// Stand-in for the webr web framework's template component, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A node of a page: it holds its template parameters, its children by reference name, its event
 * handlers and input values, and writes its HTML through {@link #renderTemplate}.
 *
 * Paths: a component's reference path is the reference names from the root down, joined by ".".
 * Widgets, element ids, input names and event names are all built from it, so that an event sent
 * back by the page finds the component that wrote the element.
 */
public abstract class TemplateComponent {
  private static final Log log = LogFactory.getLog(TemplateComponent.class);

  protected TemplateActionController templateActionController;
  /**
   * Runs before each rendering of the component (set by the component, usually in
   * initEventHandlers).
   */
  protected _FunctionTypes._void_P1_E0<TBuilderContext> beforeRenderHandler;
  private TemplateComponent parentTemplateComponent;
  private final String templateName;
  private String refName;
  private Object callParam;
  private Map<String, Object> templateParameters;
  private Map<String, TemplateComponent> children = new LinkedHashMap<String, TemplateComponent>();
  private Map<String, TemplateComponent> oldChildren = new HashMap<String, TemplateComponent>();
  private final List<TemplateEventHandler> eventHandlers = new ArrayList<TemplateEventHandler>();
  private final Map<String, RegisteredInput> inputs = new LinkedHashMap<String, RegisteredInput>();
  /**
   * Scripts queued outside the requests of this component's page (by listeners of other threads),
   * sent with the next reply to the page.
   */
  private final List<JsCommandResponse> commandResponses = new ArrayList<JsCommandResponse>();
  private AbstractWrapper wrapper;
  private String refreshElementId;
  private boolean entered;
  private boolean destroyed;
  private boolean hidden;

  static class RegisteredInput {
    final InputValue<?> value;
    final boolean multiple;

    RegisteredInput(InputValue<?> value, boolean multiple) {
      this.value = value;
      this.multiple = multiple;
    }
  }

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    this.templateActionController = templateActionController;
    this.parentTemplateComponent = parentTemplateComponent;
    this.templateName = templateName;
    this.refName = templateName;
    this.templateParameters = templateParameters == null ? newParamsMap() : templateParameters;
    if (this.templateActionController == null && parentTemplateComponent != null) {
      this.templateActionController = parentTemplateComponent.templateActionController;
    }
  }

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName) {
    this(templateActionController, parentTemplateComponent, templateName, null);
  }

  // ----- parameters, names and paths -----

  public static Map<String, Object> newParamsMap() {
    return new HashMap<String, Object>();
  }

  public Map<String, Object> getTemplateParameters() {
    return templateParameters;
  }

  /**
   * Gives a component kept from an earlier render its new parameters; those the new parameters
   * don't name (the defaults the component set itself in onEnter) stay.
   */
  public void setTemplateParameters(Map<String, Object> templateParameters) {
    Map<String, Object> merged = new HashMap<String, Object>(this.templateParameters);
    if (templateParameters != null) {
      merged.putAll(templateParameters);
    }
    this.templateParameters = merged;
  }

  /**
   * Parameters the component takes from its action (for a page root, the request parameters).
   * The base has none.
   */
  protected Map<String, Object> initTemplateParameters() {
    return newParamsMap();
  }

  public String getTemplateName() {
    return templateName;
  }

  public String getRefName() {
    return refName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  /**
   * The value that tells apart children sharing one reference name (the item of a list).
   */
  public Object getCallParam() {
    return callParam;
  }

  public void setCallParam(Object callParam) {
    this.callParam = callParam;
  }

  public TemplateComponent getParentTemplateComponent() {
    return parentTemplateComponent;
  }

  void setParentTemplateComponent(TemplateComponent parent) {
    this.parentTemplateComponent = parent;
  }

  public TemplateActionController getTemplateActionController() {
    if (templateActionController == null && parentTemplateComponent != null) {
      return parentTemplateComponent.getTemplateActionController();
    }
    return templateActionController;
  }

  void setTemplateActionController(TemplateActionController controller) {
    this.templateActionController = controller;
  }

  public String getRefPath() {
    String own = refName == null ? String.valueOf(templateName) : refName;
    if (callParam != null) {
      own = ParameterUtil.getParameterString(own, callParam);
    }
    if (parentTemplateComponent == null) {
      return own;
    }
    return parentTemplateComponent.getRefPath() + "." + own;
  }

  public String getRefPath(String label) {
    return getRefPath() + "." + label;
  }

  /**
   * The name of an input or widget of this component, unique in its page.
   */
  public String getFullLabeledInputName(String label) {
    return getRefPath(label);
  }

  public String getEventPath(String methodName) {
    return getRefPath() + ":" + methodName;
  }

  /**
   * The window id of the page the component is in.
   */
  public String getPageWindowId() {
    TemplateActionController controller = getTemplateActionController();
    return controller == null ? BaseApplication.getCurrentWindowId() : controller.getWindowId();
  }

  // ----- children -----

  public void addChildTemplateComponent(String name, TemplateComponent child) {
    child.setParentTemplateComponent(this);
    if (child.templateActionController == null) {
      child.templateActionController = getTemplateActionController();
    }
    TemplateComponent previous = children.put(name, child);
    if (previous != null && previous != child) {
      previous.destroy();
    }
  }

  public static Map<String, TemplateComponent> getChildrenTemplateComponents(TemplateComponent component) {
    return component.children;
  }

  public static TemplateComponent getChildTemplateComponent(TemplateComponent component, String refName) {
    if (component == null) {
      return null;
    }
    return component.children.get(refName);
  }

  /**
   * Takes the child this component had under the reference name before it is built again, for
   * reuse; null when there was none.
   */
  public TemplateComponent takeOldChild(String refName) {
    return oldChildren.remove(refName);
  }

  /**
   * Creates a component by template name through the template factory registered for it.
   */
  public static TemplateComponent create(String templateName) {
    return factory(templateName).create();
  }

  public static TemplateComponent create(String templateName, TemplateComponent parent, String refName, Map<String, Object> params) {
    TemplateComponent component = factory(templateName).create(parent, refName, params);
    if (component.templateActionController == null && parent != null) {
      component.templateActionController = parent.getTemplateActionController();
    }
    return component;
  }

  private static ITemplateFactory factory(String templateName) {
    ITemplateFactory factory = BaseApplication.getCentralManager().getTemplateFactory(templateName);
    if (factory == null) {
      throw new IllegalArgumentException("No template factory for template [" + templateName + "]");
    }
    return factory;
  }

  /**
   * The components below this one that events, inputs and queued scripts are looked for in.
   */
  List<TemplateComponent> traversalChildren() {
    return new ArrayList<TemplateComponent>(children.values());
  }

  // ----- widgets, events, inputs -----

  public Widget getWidget(String name) {
    return new Widget(this, name);
  }

  public static Widget getWidget(TemplateComponent component, String name) {
    return component.getWidget(name);
  }

  public void addEventHandler(TemplateEventHandler handler) {
    eventHandlers.add(handler);
  }

  List<TemplateEventHandler> getEventHandlers() {
    return eventHandlers;
  }

  /**
   * Registers the value an input of this component shows, under the request parameter name the
   * page sends it back with. Returns the value, for the template to write. A {@link BoundValue}
   * gets the submitted value before the next event of the page is handled.
   */
  public <T> T registerInputValue(InputValue<T> value, String parameterName, boolean multiple) {
    inputs.put(parameterName, new RegisteredInput(value, multiple));
    value.setParameterName(parameterName);
    return value.getValue();
  }

  Map<String, RegisteredInput> getInputs() {
    return inputs;
  }

  /**
   * Queues a script for the page; it is sent with the reply to the event being handled.
   */
  public void addCommandResponse(JsCommandResponse commandResponse) {
    if (commandResponse == null) {
      return;
    }
    TemplateActionController controller = getTemplateActionController();
    if (BaseApplication.isInsideRequestProcessing() && controller != null && controller.getWindowId() != null && controller.getWindowId().equals(BaseApplication.getCurrentWindowId())) {
      BaseApplication.getCompositeCommand().addCommand(commandResponse);
    } else {
      synchronized (commandResponses) {
        commandResponses.add(commandResponse);
      }
    }
  }

  List<JsCommandResponse> takeCommandResponses() {
    synchronized (commandResponses) {
      if (commandResponses.isEmpty()) {
        return Collections.emptyList();
      }
      List<JsCommandResponse> result = new ArrayList<JsCommandResponse>(commandResponses);
      commandResponses.clear();
      return result;
    }
  }

  // ----- refresh support -----

  public void setRefreshElementId(String refreshElementId) {
    this.refreshElementId = refreshElementId;
  }

  public String getRefreshElementId() {
    return refreshElementId;
  }

  public boolean isHidden() {
    return hidden;
  }

  /**
   * Whether the component is written hidden, waiting for {@code HtmlTemplate.load}.
   */
  public boolean isTemplateNotLoaded() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * A hidden component writes only an empty hidden element with its refresh id, so that loading
   * it later has an element to replace; it has no children until it is loaded.
   */
  protected boolean tryRenderHidden(Map<String, Object> params, TBuilderContext builderContext, String elementId) {
    if (!hidden) {
      return false;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(elementId));
    builderContext.append("\" style=\"display: none\"></div>");
    builderContext.appendNewLine();
    return true;
  }

  void setWrapper(AbstractWrapper wrapper) {
    this.wrapper = wrapper;
  }

  // ----- lifecycle -----

  protected void onEnter() {
  }

  protected void initEventHandlers() {
  }

  protected void onDestroy() {
  }

  /**
   * Called when an event handler of this component throws. The base logs the error.
   */
  protected void handleEventException(Throwable exception, boolean transactional) {
    log.error("Error handling event in [" + getRefPath() + "]", exception);
  }

  protected abstract void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext);

  /**
   * Builds the children without writing text. The base has no children.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    return true;
  }

  public boolean hasAccess(TBuilderContext builderContext) {
    return doHasAccess(builderContext);
  }

  /**
   * Gives the layout around a page root its parameters (title, body class, ...).
   */
  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
  }

  /**
   * Prepares a page root: takes its parameters from the action, enters it and lets it fill the
   * parameters of the layout around it. The component must be the current one of the builder.
   */
  public void fillTemplateParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
    Map<String, Object> fromAction = initTemplateParameters();
    if (fromAction != null) {
      for (Map.Entry<String, Object> entry : fromAction.entrySet()) {
        if (!templateParameters.containsKey(entry.getKey()) || templateParameters.get(entry.getKey()) == null) {
          templateParameters.put(entry.getKey(), entry.getValue());
        }
      }
    }
    enter();
    fillLayoutParameters(layoutParameters, builderContext);
  }

  void enter() {
    if (!entered) {
      entered = true;
      onEnter();
      initEventHandlers();
    }
  }

  boolean isEntered() {
    return entered;
  }

  void destroy() {
    if (destroyed) {
      return;
    }
    destroyed = true;
    for (TemplateComponent child : traversalChildren()) {
      child.destroy();
    }
    for (TemplateComponent child : new ArrayList<TemplateComponent>(oldChildren.values())) {
      child.destroy();
    }
    try {
      onDestroy();
    } catch (RuntimeException e) {
      log.error("Error destroying component [" + getRefPath() + "]", e);
    }
  }

  /**
   * Writes the component: enters it on first use, then renders it with the children it had before
   * available for reuse; children not reused are destroyed.
   */
  public static void buildTemplateComponent(TemplateComponent component, TBuilderContext builderContext) {
    builderContext.pushCurrentTemplateComponent(component);
    try {
      component.enter();
      if (!component.hasAccess(builderContext)) {
        return;
      }
      component.rebuild(builderContext, true);
    } finally {
      builderContext.popCurrentTemplateComponent();
    }
  }

  /**
   * Builds the component and its children without writing their text.
   */
  public static void buildComponentTree(TemplateComponent component, TBuilderContext builderContext) {
    builderContext.pushCurrentTemplateComponent(component);
    try {
      component.enter();
      component.rebuild(builderContext, false);
    } finally {
      builderContext.popCurrentTemplateComponent();
    }
  }

  private void rebuild(TBuilderContext builderContext, boolean render) {
    oldChildren = children;
    children = new LinkedHashMap<String, TemplateComponent>();
    try {
      if (render) {
        boolean wrapped = wrapper != null && !wrapper.shouldRenderUnWrapped(builderContext);
        String wrapperId = null;
        if (wrapped) {
          wrapperId = ParameterUtil.getParameterString("id", getFullLabeledInputName("wrapper"));
          if (refreshElementId == null) {
            refreshElementId = wrapperId;
          }
          builderContext.appendIndent();
          builderContext.append("<div id=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html(wrapperId));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
        }
        if (beforeRenderHandler != null) {
          beforeRenderHandler.invoke(builderContext);
        }
        renderTemplate(templateParameters, builderContext);
        if (wrapped) {
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      } else if (!hidden) {
        doBuildComponentTree(templateParameters, builderContext);
      }
    } finally {
      for (TemplateComponent unused : oldChildren.values()) {
        if (!children.containsValue(unused)) {
          unused.destroy();
        }
      }
      oldChildren = new HashMap<String, TemplateComponent>();
    }
  }

  /**
   * Writes this component again, as it stands in its page, into a builder of its own (whose
   * content blocks hold the scripts the component wrote).
   */
  public TBuilderContext renderAgain() {
    TBuilderContext builderContext = new TBuilderContext();
    List<TemplateComponent> ancestors = new ArrayList<TemplateComponent>();
    for (TemplateComponent c = parentTemplateComponent; c != null; c = c.parentTemplateComponent) {
      ancestors.add(0, c);
    }
    for (TemplateComponent ancestor : ancestors) {
      builderContext.pushCurrentTemplateComponent(ancestor);
    }
    buildTemplateComponent(this, builderContext);
    return builderContext;
  }

  /**
   * The text of this component written on its own, outside any page (e.g. for a mail or a chat
   * message).
   */
  public String asString() {
    TBuilderContext builderContext = new TBuilderContext();
    buildTemplateComponent(this, builderContext);
    return builderContext.getResult();
  }

  // ----- event dispatch -----

  /**
   * Handles an event of this page: fills the bound inputs from the request, then runs every
   * handler registered for the event path, in this component or below. Returns whether any
   * handler was found.
   */
  boolean dispatchEvent(String eventPath) {
    populateInputs(this);
    List<Object[]> found = new ArrayList<Object[]>();
    collectHandlers(this, eventPath, found);
    for (Object[] pair : found) {
      TemplateComponent owner = (TemplateComponent) pair[0];
      TemplateEventHandler handler = (TemplateEventHandler) pair[1];
      if (!handler.isAllowed()) {
        continue;
      }
      try {
        handler.handle();
      } catch (Throwable t) {
        owner.handleEventException(t, owner.getTemplateActionController() != null && owner.getTemplateActionController().isTransactional());
        if (t instanceof RuntimeException && !(t instanceof LogicException)) {
          throw (RuntimeException) t;
        }
      }
    }
    return !found.isEmpty();
  }

  private static void collectHandlers(TemplateComponent component, String eventPath, List<Object[]> found) {
    for (TemplateEventHandler handler : component.eventHandlers) {
      if (eventPath.equals(handler.getEventName())) {
        found.add(new Object[]{component, handler});
      }
    }
    for (TemplateComponent child : component.traversalChildren()) {
      collectHandlers(child, eventPath, found);
    }
  }

  private static void populateInputs(TemplateComponent component) {
    if (BaseApplication.getRequest() != null) {
      for (Map.Entry<String, RegisteredInput> entry : component.inputs.entrySet()) {
        String[] submitted = BaseApplication.getRequest().getParameterValues(entry.getKey());
        if (submitted != null && entry.getValue().value instanceof BoundValue) {
          ((BoundValue<?>) entry.getValue().value).populate(submitted, component);
        }
      }
    }
    for (TemplateComponent child : component.traversalChildren()) {
      populateInputs(child);
    }
  }

  void collectCommandResponses(List<JsCommandResponse> into) {
    into.addAll(takeCommandResponses());
    for (TemplateComponent child : traversalChildren()) {
      child.collectCommandResponses(into);
    }
  }

  public String toString() {
    return getClass().getSimpleName() + "[" + getRefPath() + "]";
  }
}
