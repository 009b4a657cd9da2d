/*
 * A fix offered for a command problem: type, message, button label, id, parameters and context,
 * plus the action that applies it.
 */
package jetbrains.youtrack.api.commands;

import java.util.Map;

public interface CommandQuickFix {
  String ADD_VALUE_TO_BUNDLE = "addValueToBundle";

  String getFixType();

  void apply();

  String getMessage();

  String getButtonMessage();

  String getId();

  Map<String, String> getParams();

  Map<String,Object> getContext();
}
