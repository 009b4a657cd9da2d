/*
 * Extension that creates a text delegate for any delegate provider through doCreateTextWrapper.
 */
@file:JvmName("IssueCommentKt")

package jetbrains.charisma.persistent

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider

fun <Type : Base, Base : DelegateProvider<in Base>> Type.text_(): Delegate<Type, String> = doCreateTextWrapper()
