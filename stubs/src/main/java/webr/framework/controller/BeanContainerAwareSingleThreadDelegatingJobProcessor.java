// Stand-in for the webr web framework's job processing, written from the project's callers.
package webr.framework.controller;

import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.ThreadJobProcessor;

/**
 * Runs jobs one after another on a thread of its own, each with the local scope of the web
 * application the processor was made in (so that jobs find the application's local beans).
 */
public class BeanContainerAwareSingleThreadDelegatingJobProcessor extends DelegatingJobProcessor<ThreadJobProcessor> {
  public BeanContainerAwareSingleThreadDelegatingJobProcessor(String name) {
    super(new ContainerThreadJobProcessor(name, WebLocalScope.getContainerDontCreate()));
  }

  public BeanContainer getBeanContainer() {
    return ((ContainerThreadJobProcessor) getDelegate()).container;
  }

  private static final class ContainerThreadJobProcessor extends ThreadJobProcessor {
    private final BeanContainer container;

    ContainerThreadJobProcessor(String name, BeanContainer container) {
      super(name);
      this.container = container;
    }

    protected void executeJob(Job job) {
      BeanContainer previous = WebLocalScope.getNullableContainer();
      if (container != null) {
        WebLocalScope.setLocalBeanContainer(container);
      }
      try {
        super.executeJob(job);
      } finally {
        if (previous != null) {
          WebLocalScope.setLocalBeanContainer(previous);
        } else {
          WebLocalScope.removeLocalBeanContainer();
        }
      }
    }
  }
}
