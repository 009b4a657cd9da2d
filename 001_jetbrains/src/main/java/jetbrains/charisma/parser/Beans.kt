package jetbrains.charisma.parser

import jetbrains.charisma.parser.date.ExtendedDateFieldService
import jetbrains.charisma.smartui.parser.search.IssueQuerySatisfier
import jetbrains.charisma.smartui.parser.search.ParseResultUtil
import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory
import jetbrains.charisma.smartui.parser.search.UsedValuesUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Each getter looks the bean up by name on every call and casts it, so a bean of another type
 * fails here with ClassCastException.
 */
fun getParseResultUtil(): ParseResultUtil = ServiceLocator.getBean("parseResultUtil") as ParseResultUtil
fun getUsedValuesUtil(): UsedValuesUtil = ServiceLocator.getBean("usedValuesUtil") as UsedValuesUtil
fun getQueryBuilderProvider(): QueryBuilderProvider = ServiceLocator.getBean("queryBuilderProvider") as QueryBuilderProvider
fun getRequestBuilderFactory(): RequestBuilderFactory = ServiceLocator.getBean("requestBuilderFactory") as RequestBuilderFactory
fun getDateFieldService(): ExtendedDateFieldService = ServiceLocator.getBean("dateFieldService") as ExtendedDateFieldService
fun getIssueQuerySatisfier(): IssueQuerySatisfier = ServiceLocator.getBean("issueQuerySatisfier") as IssueQuerySatisfier
