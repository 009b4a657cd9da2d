/*
 * Exposes the shared processing context's execute as a top-level function, published to Java under
 * the class name MarkdownProcessingContextKt.
 */
@file:JvmName("MarkdownProcessingContextKt")

package jetbrains.youtrack.markup

import jetbrains.exodus.entitystore.Entity

import unnamed.markdownProcessingContext

fun <T> markdownContext(issue: Entity?,
                        absoluteUrls: Boolean,
                        noJs: Boolean,
                        noCSS: Boolean,
                        expandStacktraces: Boolean,
                        lambda: () -> T): T = markdownProcessingContext.execute(issue, absoluteUrls, noJs, noCSS, expandStacktraces, lambda)
