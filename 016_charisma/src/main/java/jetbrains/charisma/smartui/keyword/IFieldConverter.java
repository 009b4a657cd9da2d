/*
 * Turns fields into strings and back for the web runtime. Predefined fields become "pf:" plus the
 * presentation, and prototyped fields become "cf:" plus the prototype's record id. fromString
 * strips the prefix and resolves the field through predefinedFieldService or
 * categorizedFieldService.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

import webr.framework.runtime.record.RecordManager;
import org.apache.commons.lang.StringUtils;

public class IFieldConverter implements TypeConverter {
  /**
   * Loads the type through the context class loader. Any exception, such as an unknown class name,
   * gives false.
   */
  public boolean accepts(String _type) {
    try {
      Class<?> clazz = Class.forName(_type, true, Thread.currentThread().getContextClassLoader());
      return IField.class.isAssignableFrom(clazz);
    } catch (Exception e) {
      return false;
    }
  }

  public String toString(Object o) {
    String result = "";
    if (o != null) {
      IField field = (IField) o;
      // Predefined is checked first. A field that is neither predefined nor prototyped gives "",
      // which fromString turns back into null.
      if (field.isPredefined()) {
        result += "pf:" + field.getPresentation();
      } else if (field.isPrototyped()) {
        result += "cf:" + ((RecordManager) ServiceLocator.getBean("recordManager")).toIdString(field.getCustomFieldPrototype());
      }
    }
    return result;
  }

  public Object fromString(String _type, String s) {
    // An empty string is handled like null.
    if ("".equals(s)) {
      s = null;
    }
    if (s == null) {
      return null;
    }
    IField field = null;
    if (s.startsWith("pf:")) {
      // Drops the three-character prefix, for example "pf:Priority" becomes "Priority".
      String name = StringUtils.substring(s, 3);
      PredefinedFieldService predefinedFieldService = (PredefinedFieldService) ServiceLocator.getBean("predefinedFieldService");
      field = predefinedFieldService.findPredefinedField(name);
    } else if (s.startsWith("cf:")) {
      RecordManager recordManager = (RecordManager) ServiceLocator.getBean("recordManager");
      Entity customFieldPrototype = DnqUtils.cast(recordManager.toRecord(StringUtils.substring(s, 3)), "CustomFieldPrototype");
      // Looks up the field only when the id resolves to a prototype. An unknown prefix or an
      // unresolved id returns null.
      if (!EntityOperations.equals(customFieldPrototype, null)) {
        CategorizedFieldService categorizedFieldService = (CategorizedFieldService) ServiceLocator.getBean("categorizedFieldService");
        field = categorizedFieldService.findCategorizedField(customFieldPrototype);
      }
    }
    return field;
  }
}
