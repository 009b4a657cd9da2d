/*
 * Renders and drives an issue editor for a custom field that holds several users: a link showing
 * the field name and current value and, when the field is writable, a combobox bound to that
 * value. onEnter must run first, because it sets the wrapper, the category prefix, a message
 * callback and the toolbar statistics flag, and every other method reads the wrapper. Before each
 * render, the write flag and the presentation text are taken from the wrapper, and renderTemplate
 * chooses its markup from them. A combobox change flushes the session, refreshes the presentation,
 * may record an assignment statistic and pushes script that updates the link tooltip. A Load event
 * returns script that fills the combobox with matching users.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.statistics.AssignType;
import jetbrains.charisma.statistics.StatisticsUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiUserSelectorEditor_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Field name of the prototype followed by ": ", set in onEnter and prefixed to the presentation
   * in the link title, both when rendered and after a change.
   */
  private String category;
  /**
   * Field wrapper for the issue and field given as template parameters; it supplies the value,
   * presentation, write access and candidate users, and receives posted values through the
   * populators.
   */
  private MultiUserFieldWrapper wrapper;
  /**
   * Display text of the current value, taken from the wrapper before render and again after each
   * change.
   */
  private String presentation;
  /**
   * Snapshot of write access taken before render; renderTemplate branches on it, while the change
   * handler's guard asks the wrapper directly.
   */
  private boolean isWriteAccessible;
  /**
   * Statistics flag read once in onEnter and passed on when an assignment is tracked.
   */
  private boolean toolBarFSI;
  /**
   * The constructors differ only in which action controller and parent they pass on; a null is
   * passed for whichever one is absent.
   */
  public MultiUserSelectorEditor_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MultiUserSelectorEditor_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiUserSelectorEditor_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiUserSelectorEditor_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name, the component uses "MultiUserSelectorEditor".
   */
  public MultiUserSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiUserSelectorEditor", templateParameters);
  }

  public MultiUserSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiUserSelectorEditor");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Taken here so the markup and the tooltip use values current at render time rather than
        // at onEnter.
        isWriteAccessible = wrapper.isWriteAccessible();
        presentation = wrapper.getFullPresentation();
      }
    };
    // Runs when the combobox changes, but only while the predicate below reports the field as
    // writable.
    addEventHandler(new TemplateEventHandler(getWidget("multiSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The session is flushed before anything is read back from the wrapper, so the value set
        // by the populator is part of what gets read.
        DnqUtils.getCurrentTransientSession().flush();
        presentation = wrapper.getFullPresentation();
        // An assignment is tracked only when an issueAssignee prototype exists and equals the
        // prototype of the edited field; a null prototype skips tracking.
        Entity proto = ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getPrototypeNullable();
        if (proto != null && EntityOperations.equals(proto, AssociationSemantics.getToOne((Entity) getTemplateParameters().get("cf"), "prototype"))) {
          StatisticsUtil.trackAssignAction((Entity) getTemplateParameters().get("issue"), AssignType.COMBOBOX, toolBarFSI);
        }
        // Sends script that resets the link's tooltip to category plus presentation, matching the
        // title rendered in the template. Presentation is re-read from the wrapper after the flush.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // For category "Assignee: " and presentation "Ann, Bob", the script evaluates to the
            // title "Assignee: Ann, Bob"; both parts are escaped as JS string literals.
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var title = \"");
            builderContext.append(JsStringUtil.stringLiteral(category));
            builderContext.append("\" + \"");
            builderContext.append(JsStringUtil.stringLiteral(presentation));
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Looks up the groupValue link by its widget id and replaces its title attribute, so
            // the tooltip follows the new value without a rerender.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupValue"))));
            builderContext.append("\", [])).attr(\"title\", title);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiUserSelectorEditor_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Evaluated against the wrapper at event time, not the snapshot field.
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    // Serves the combobox's request for items; the prefix and skip event parameters are passed on
    // and the resulting script is returned for evaluation.
    addEventHandler(new TemplateEventHandler(getWidget("multiSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getmultiSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void onEnter() {
    // The field type of "cf" must produce a MultiUserFieldWrapper, otherwise the cast throws.
    wrapper = (MultiUserFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // For a prototype named "Assignee", category becomes "Assignee: ".
    category = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": ";
    // Captured so the callback can reach this component's widgets.
    final MultiUserSelectorEditor_HtmlTemplateComponent it = this;
    // Messages from the wrapper are shown by highlighting the multiSelector combobox.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("multiSelector")), HtmlComboBoxComponent.highlight(it.getWidget(ParameterUtil.getParameterString("multiSelector")).getWidgetId(), message));
      }
    });
    toolBarFSI = StatisticsUtil.isFSI();
  }
  /**
   * Writable fields get the link inside a clickable div that calls regMBC2, plus the bound
   * combobox; read-only fields get only the bare link.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    if (isWriteAccessible) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regMBC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" cn=\"");
      // The cn ref path and the id of groupValue identify the link for client scripts, including
      // the tooltip update sent by the change handler.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupValue"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupValue"))));
      builderContext.append("\"");
      
      builderContext.append(" title=\"");
      // Title and text are HTML-escaped; for category "Assignee: " and presentation "Ann", the
      // title is "Assignee: Ann".
      builderContext.append(HtmlStringUtil.html(category + presentation));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(isWriteAccessible)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(presentation));
      // In this branch the field is writable, so the caret icon is appended and "disabled" is not.
      if (isWriteAccessible) {
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      builderContext.append("</a>");
      builderContext.append("</div>");
    } else {
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupValue"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupValue"))));
      builderContext.append("\"");
      
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(category + presentation));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // In this branch the field is read-only, so the class becomes "attribute disabled" and no
      // caret is added.
      if (!(isWriteAccessible)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(presentation));
      if (isWriteAccessible) {
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      builderContext.append("</a>");
    }
    if (isWriteAccessible) {
      // Binds the current value to the posted multiSelector parameter; on submit the populator
      // writes the posted entities back through wrapper.setValue. The returned value becomes the
      // combobox's _valueId.
      Iterable<Entity> value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Iterable<Entity>>create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> __bv = (BoundValue<Iterable<Entity>>) _bv;
          wrapper.setValue(__bv.<Entity>getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"), true), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\" showMore=\"");
      // Localized hint the client shows when more items exist than were sent.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UI.Type_to_find_more_items")));
      builderContext.append("\">");
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }
  public MultiUserFieldWrapper getWrapper() {
    return wrapper;
  }

  /**
   * Builds the script answering a Load event: a list of matching users, capped at step entries,
   * plus the ids of the users already selected, handed to the combobox's update call. A null
   * prefix is searched as an empty string.
   */
  public String getmultiSelectorData(final String prefix, final Integer skip) {
    Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        // Matches the prefix only among the users the wrapper allows for this field.
        return ((UserFilterService) ServiceLocator.getBean("userFilterService")).search(prefix, wrapper.getPossibleValues());
      }
    }.invoke((prefix == null ? "" : prefix));
    boolean remote = true;
    // Most items sent in one answer; it is also passed to the client's update call.
    final int step = 200;
    // Mutable holders, because the anonymous builder below must set values that are read later in
    // the same script.
    final Wrappers._int size = new Wrappers._int(0);
    final Wrappers._boolean exactSize = new Wrappers._boolean(true);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        // Each entry becomes {text: rendered name, id: converted entity}, joined with commas.
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return UserFilterService.RenderStyle.ME_VISIBLE_NAME_LOGIN.render(u);
          }
        };
        int i = 0;
        // one extra record is taken to tell whether the list is complete
        Iterator<Entity> it = Sequence.fromIterable(QueryOperations.take(records, step + 1)).iterator();
        // With 250 matches, take returns 201, the loop renders 200 and one is left, so exactSize
        // becomes false; with 150 matches all 150 are rendered and exactSize stays true.
        while (it.hasNext() && i < step) {
          i++;
          Entity r = it.next();
          String v = renderer.invoke(r);
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(v));
          builderContext.append("\", id: \"");
          // Ids come from the same type converter used for the checked list, so the client can
          // match selected users to entries.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"}");
        }
        // Holds the number of entries actually rendered, at most step.
        size.value = i;
        if (it.hasNext()) {
          exactSize.value = false;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("var checked = [");
        boolean first1 = true;
        // Reads the selected users through the same kind of binding as the render, so the checked
        // ids reflect the bound value and posted values still reach the wrapper.
        Iterable<Entity> checkedItems = InputUtil.<Iterable<Entity>>toSequence(builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(BoundValue.<Iterable<Entity>>create(wrapper.getValue(), new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Iterable<Entity>> __bv = (BoundValue<Iterable<Entity>>) _bv;
            wrapper.setValue(__bv.<Entity>getParameterValues(Entity.class));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"), true), true));
        for (Entity item : Sequence.fromIterable(checkedItems)) {
          if (!(first1)) {
            builderContext.append(",");
          } else {
            first1 = false;
          }
          builderContext.append("\"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(item)));
          builderContext.append("\"");
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // With 250 matches, the call reads update(a, checked, 200, undefined, undefined, true,
        // 200, false).
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "multiSelector"))));
        builderContext.append("\", []).update(a, checked, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", undefined, undefined, true, ");
        builderContext.append(String.valueOf(step));
        builderContext.append(", ");
        builderContext.append(String.valueOf(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    
    return data;
  }
}
