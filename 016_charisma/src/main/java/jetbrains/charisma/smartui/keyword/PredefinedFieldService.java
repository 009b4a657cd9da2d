/*
 * Finds built-in fields by name and lists them for featured, one-line, filter and instant use.
 * IFieldConverter resolves "pf:" strings with findPredefinedField.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PredefinedFieldService {

  /**
   * Returns null for an unknown name.
   */
  @Nullable
  public IField findPredefinedField(String name);

  @NotNull
  public Iterable<IField> getFeaturedFields(AliasFlag targetScope);

  @NotNull
  public Iterable<IField> getOneLineVisibleFields();

  public Iterable<IField> getFilterFields(Set<String> vitalFieldsOnly);

  @NotNull
  Iterable<IField> getAccessibleFilterFields(Entity user, String filterName, boolean vitalFieldsOnly);

  @NotNull
  Iterable<IField> getInstantFields();

  boolean isPredefinedFieldName(@Nullable String name);

  Iterable<String> getAllPredefinedFieldNames();
}
