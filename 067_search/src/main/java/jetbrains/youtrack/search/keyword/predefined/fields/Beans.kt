/*
 * Lookup helpers that fetch predefined search fields from the Spring context by bean name and cast
 * them to IField. Each call does a fresh lookup, and nothing is cached here.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IField

/**
 * If a bean with this name is not an IField, the cast throws a ClassCastException.
 */
internal fun getPredefinedFieldSummary(): IField = ServiceLocator.getBean("predefinedFieldSummary") as IField
internal fun getPredefinedFieldDescription(): IField = ServiceLocator.getBean("predefinedFieldDescription") as IField
internal fun getPredefinedFieldCommentText(): IField = ServiceLocator.getBean("predefinedFieldCommentText") as IField
internal fun getPredefinedFieldAttachmentName(): IField = ServiceLocator.getBean("predefinedFieldAttachmentName") as IField
internal fun getPredefinedFieldCode(): IField = ServiceLocator.getBean("predefinedFieldCode") as IField
internal fun getPredefinedFieldVcsChanges(): IField = ServiceLocator.getBean("predefinedFieldVcsChanges") as IField
