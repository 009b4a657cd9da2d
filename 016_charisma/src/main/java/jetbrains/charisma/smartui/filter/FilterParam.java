/*
 * Represents one entry of a filter sidebar group: a field (the group) together with its chosen
 * values, the parse result of the current search and the owning user. Issue sets are built lazily
 * and cached in fields: getIssuesFilter unions the filter of each value, and getIntersectedIssues
 * intersects that with the search's issues and passes the result through the permissions bean for
 * the owner. The id is built from the group's first alias and hashCode. It decides equality and
 * names the HTML count span, which getFilterCountString renders and evalUpdateCountJs later
 * rewrites by script in the browser.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.security.Permissions;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FilterParam {
  /**
   * Field whose first alias names the group and whose filter method turns each value into an issue
   * set.
   */
  private IField filterGroup;
  private boolean queried;
  private boolean found;
  private Iterable<IFieldValue> filterFields;
  private Entity owner;
  private IParseResult parseResult;
  /**
   * Both issue fields stay null until first requested and have no setter or reset, so once
   * computed they keep their value for the life of this object.
   */
  private Iterable<Entity> issuesFilter;
  private Iterable<Entity> intersectedIssues;
  /**
   * Cached on the first getId call; later calls reuse it.
   */
  private String id;

  public FilterParam(IField filterGroup, boolean queried, boolean found, Iterable<IFieldValue> filterFields, IParseResult parseResult, Entity owner) {
    this.filterGroup = filterGroup;
    this.queried = queried;
    this.found = found;
    this.filterFields = filterFields;
    this.parseResult = parseResult;
    this.owner = owner;
  }

  public IField getFilterGroup() {
    return this.filterGroup;
  }

  public String getGroupName() {
    // Uses only the first alias of the group field, cast to FieldAlias.
    return ((FieldAlias) Sequence.fromIterable(this.filterGroup.getAliases()).first()).getAlias();
  }

  public IParseResult getParseResult() {
    return this.parseResult;
  }

  public Entity getOwner() {
    return this.owner;
  }

  public Iterable<Entity> getIssuesFilter() {
    // Unions the filter of every value, each run with a fresh Context. With no values the loop
    // doesn't run, the field stays null and null is returned, so the check repeats on every call.
    if (issuesFilter == null) {
      for (IFieldValue filterField : Sequence.fromIterable(filterFields)) {
        issuesFilter = QueryOperations.union(issuesFilter, filterGroup.filter(filterField, new Context(), owner));
      }
    }
    return this.issuesFilter;
  }

  public String getId() {
    if (id == null) {
      // A negative hash carries a minus sign, which is swapped for '$'. For example, group "State"
      // with hash -42 gives "State$42", and a param whose getFilterField is null hashes to 0,
      // giving "State0".
      this.id = this.getGroupName() + String.valueOf(this.hashCode()).replace('-', '$');
    }
    return this.id;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality depends only on the ids, so it follows the group's first alias and the hash of the
    // first value.
    return equalsNullSafe(getId(), ((FilterParam) obj).getId());
  }

  public int hashCode() {
    // Only the first value counts, so params that differ only in later values hash alike.
    if (this.getFilterField() == null) {
      return 0;
    }
    return this.getFilterField().hashCode();
  }

  public String getDisplayName() {
    // Uses the first value's own display name when it is a BaseFieldValue, and otherwise falls
    // back to the name of the first field value.
    BaseFieldValue baseIssueFilterCreator = asFieldValueForDisplay(Sequence.fromIterable(this.filterFields).first(), BaseFieldValue.class);
    return (baseIssueFilterCreator != null ? baseIssueFilterCreator.getDisplayName(this.getFilterGroup()) : this.getFilterField().getName());
  }

  public String getTooltip() {
    BaseFieldValue baseIssueFilterCreator = asFieldValueForTooltip(Sequence.fromIterable(this.filterFields).first(), BaseFieldValue.class);
    return (baseIssueFilterCreator != null ? baseIssueFilterCreator.getTooltip(this.getFilterGroup()) : this.getFilterField().getName());
  }

  /**
   * The first value drives hashing, the id and the fallbacks for display name and tooltip.
   */
  public IFieldValue getFilterField() {
    return Sequence.fromIterable(this.filterFields).first();
  }

  public Iterable<Entity> getIntersectedIssues() {
    if (this.intersectedIssues == null) {
      // The search's issues are evaluated with a fresh Context for the owner and intersected with
      // the union of this param's values. The result is then handed to the permissions bean's
      // apply with the owner and cached.
      this.intersectedIssues = QueryOperations.intersect(this.parseResult.getIssues(new Context(), this.owner), this.getIssuesFilter());
      this.intersectedIssues = ((Permissions) ServiceLocator.getBean("permissions")).apply(this.owner, this.intersectedIssues);
    }
    return this.intersectedIssues;
  }

  public String getCountSpanId() {
    return "countSpan" + this.getId();
  }

  public String getFilterCountString(final int count, final boolean highlight) {
    // A non-negative count renders the number. Any negative count renders a "?" placeholder
    // instead, with the same span id and highlight class.
    if (count >= 0) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<span id=\"");
          // The span id comes from getCountSpanId so that evalUpdateCountJs can find the same
          // element later.
          builderContext.append(HtmlStringUtil.html(getCountSpanId()));
          builderContext.append("\" class=\"vert-list-item-counter ");
          if (highlight) {
            builderContext.append("vert-item_highlight");
          }
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(count));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
      }, false);
    }
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span id=\"");
        builderContext.append(HtmlStringUtil.html(getCountSpanId()));
        builderContext.append("\" class=\"vert-list-item-counter ");
        if (highlight) {
          builderContext.append("vert-item_highlight");
        }
        builderContext.append("\">?</span>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  public void evalUpdateCountJs(final FiltersSideBar_HtmlTemplateComponent tpl, final int count) {
    tpl.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // No extra script dependencies are requested; the script uses only plain DOM calls.
        LinkUtil.addScriptDependencies(builderContext, ListSequence.fromList(new ArrayList<String>()));
        builderContext.appendIndent();
        builderContext.append("var l = document.getElementById(\"");
        builderContext.append(JsStringUtil.stringLiteral(getCountSpanId()));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Resetting className drops the highlight class that getFilterCountString may have added.
        builderContext.append("l.className = \"vert-list-item-counter\";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("l.innerHTML = \"");
        // The count is turned into a string and escaped as a JavaScript string literal before it
        // is placed inside the quotes.
        builderContext.append(JsStringUtil.stringLiteral(String.valueOf(count)));
        builderContext.append("\";");
        builderContext.appendNewLine();
      }
    }, false, tpl)));
  }

  public boolean isFound() {
    return found;
  }

  public boolean isQueried() {
    return queried;
  }

  private static boolean equalsNullSafe(Object o, Object o1) {
    // Two nulls are equal; a null and a non-null value are not.
    return (o != null ? o.equals(o1) : o == o1);
  }

  private static <T> T asFieldValueForDisplay(Object o, Class<T> c) {
    // Returns o cast to c when it is an instance, else null; a null o gives null because
    // isInstance is false.
    return (c.isInstance(o) ? (T) o : null);
  }

  private static <T> T asFieldValueForTooltip(Object o, Class<T> c) {
    return (c.isInstance(o) ? (T) o : null);
  }
}
