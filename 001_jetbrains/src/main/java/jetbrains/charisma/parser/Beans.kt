/*
 * Exposes parser services as top-level properties whose getters look up the named bean in
 * ServiceLocator on every read, with nothing cached, and cast it to the declared type. A null or
 * wrongly typed bean makes the cast throw at the point of access, not at startup.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.parser.date.ExtendedDateFieldService
import jetbrains.charisma.smartui.parser.search.IssueQuerySatisfier
import jetbrains.charisma.smartui.parser.search.ParseResultUtil
import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory
import jetbrains.charisma.smartui.parser.search.UsedValuesUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator

val parseResultUtil: ParseResultUtil get() = ServiceLocator.getBean("parseResultUtil") as ParseResultUtil
val usedValuesUtil: UsedValuesUtil get() = ServiceLocator.getBean("usedValuesUtil") as UsedValuesUtil
val queryBuilderProvider: QueryBuilderProvider get() = ServiceLocator.getBean("queryBuilderProvider") as QueryBuilderProvider
val requestBuilderFactory: RequestBuilderFactory get() = ServiceLocator.getBean("requestBuilderFactory") as RequestBuilderFactory
val dateFieldService: ExtendedDateFieldService get() = ServiceLocator.getBean("dateFieldService") as ExtendedDateFieldService
val issueQuerySatisfier: IssueQuerySatisfier get() = ServiceLocator.getBean("issueQuerySatisfier") as IssueQuerySatisfier
