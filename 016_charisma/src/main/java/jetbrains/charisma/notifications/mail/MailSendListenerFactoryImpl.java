/*
 * Builds mail send listeners whose success and error callbacks run under the web bean container
 * that was current when the listener was created. Each callback temporarily installs that
 * container on the running thread. It then calls the base adapter and runs the caller's function
 * inside _Txn.run. Afterwards it restores whatever container the thread had before, or clears it.
 */
package jetbrains.charisma.notifications.mail;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.notifications.MailSendListenerFactory;
import jetbrains.youtrack.api.notifications.MessageSendListener;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public class MailSendListenerFactoryImpl implements MailSendListenerFactory {
  public MailSendListenerFactoryImpl() {
  }

  @Override
  public MessageSendListener createContainerAwareListener(final _FunctionTypes._void_P1_E0<? super String[]> onSuccess, final _FunctionTypes._void_P1_E0<? super Exception> onError) {
    // Captured now, at creation time, because the callbacks may later run on a thread that has no
    // container of its own.
    final BeanContainer beanContainer = WebLocalScope.getContainer();
    return new MailSendListenerAdapter() {
      @Override
      public void ok(final String[] recipients) {
        // Saved so the finally block can put the thread back as it was. A null here means the
        // thread had no container, so it is removed rather than set to null.
        BeanContainer oldContainer = WebLocalScope.getNullableContainer();
        try {
          WebLocalScope.setLocalBeanContainer(beanContainer);
          super.ok(recipients);
          // The caller's success callback runs inside _Txn.run, while the captured container is
          // still installed.
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              onSuccess.invoke(recipients);
            }
          });
        } finally {
          if (oldContainer != null) {
            WebLocalScope.setLocalBeanContainer(oldContainer);
          } else {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }

      @Override
      public void error(final Exception exception) {
        BeanContainer oldContainer = WebLocalScope.getNullableContainer();
        try {
          WebLocalScope.setLocalBeanContainer(beanContainer);
          super.error(exception);
          // Same wrapping as the success path. Here the error callback gets the original
          // exception.
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              onError.invoke(exception);
            }
          });
        } finally {
          if (oldContainer != null) {
            WebLocalScope.setLocalBeanContainer(oldContainer);
          } else {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }
    };
  }
}
