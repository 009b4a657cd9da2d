package jetbrains.youtrack.api.customfields;

/**
 * How much detail a field value renderer puts into a value's text: from the raw value, through the
 * short forms (unlocalized, plain, as a command would name it, basic), to the REST API form and the
 * full text.
 */
public enum DetalizationLevel {
  RAW,
  PRIMITIVE_NO_LOCALIZATION,
  PRIMITIVE,
  COMMAND,
  BASIC,
  API,
  FULL
}
