/*
 * Extension helpers that let refactorings walk XdQuery results or lists in batches through
 * RefactoringUtil, turning each raw Entity into its Xd wrapper with XdModel.toXd before invoking
 * the callback.
 */
@file:JvmName("XdRefactoringKt")

package jetbrains.youtrack.refactoring

import jetbrains.charisma.refactoring.RefactoringUtil

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery

inline fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(message: String, batchSize: Int = 100, crossinline call: (T) -> Unit) = RefactoringUtil.processInBatchesReducingSequence(message, entityIterable, {call(XdModel.toXd(it))}, batchSize)

inline fun <T : XdEntity> XdQuery<T>.processInBatches(message: String, batchSize: Int = 100, crossinline call: (T) -> Unit) = RefactoringUtil.processInBatches(message, entityIterable, {call(XdModel.toXd(it))}, batchSize)

/**
 * List elements are already Xd entities, so they reach the callback unconverted; every helper
 * defaults to batches of 100.
 */
inline fun <T : XdEntity> List<T>.processInBatches(message: String, batchSize: Int = 100, crossinline call: (T) -> Unit) = RefactoringUtil.processListInBatches(message, this, {call(it)}, batchSize)
