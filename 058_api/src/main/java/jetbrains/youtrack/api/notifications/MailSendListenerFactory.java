/*
 * Builds a MessageSendListener from a callback that takes a string array and a callback that takes
 * an exception.
 */
package jetbrains.youtrack.api.notifications;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface MailSendListenerFactory {
  MessageSendListener createContainerAwareListener(_FunctionTypes._void_P1_E0<? super String[]> onOk, _FunctionTypes._void_P1_E0<? super Exception> onError);
}
