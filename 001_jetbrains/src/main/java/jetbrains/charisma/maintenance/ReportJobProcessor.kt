package jetbrains.charisma.maintenance

import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor

/**
 * The job processor of the reports (bean "reportJobProcessor"): the queries run on its dispatcher
 * threads get the report cancelling policy instead of a request's (QueryCancellingPolicyProviderImpl).
 */
class ReportJobProcessor(threadCount: Int) : MultiThreadDelegatingJobProcessor("reportJobProcessor", threadCount)
