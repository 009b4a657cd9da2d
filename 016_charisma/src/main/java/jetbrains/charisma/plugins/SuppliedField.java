/*
 * Describes a field supplied to issues: its prototype entity, its field in a given project, an
 * ordinal, its parser field, and its names and aliases for a given locale.
 */
package jetbrains.charisma.plugins;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;

public interface SuppliedField {

  @NotNull
  Entity getPrototype();

  Entity getPrototypeNullable();

  Entity getProjectField(Entity project);

  int getOrdinal();

  IField getParserField();

  String getEmptyFieldText();

  String getNonLocalizedFieldName();

  String getFieldName(Locale locale);

  String getAliases(Locale locale);
}
