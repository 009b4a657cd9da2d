/*
 * Looks up the markdown processing context bean by name on every read.
 */
package unnamed

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.markup.MarkdownProcessingContext

val markdownProcessingContext: MarkdownProcessingContext
  get() = ServiceLocator.getBean("markdownProcessingContext") as MarkdownProcessingContext
