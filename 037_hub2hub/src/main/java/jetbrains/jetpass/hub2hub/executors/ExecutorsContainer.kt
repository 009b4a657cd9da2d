package jetbrains.jetpass.hub2hub.executors

/** The executors of an import: [local] for the service's store, [remote] for the imported database. */
class ExecutorsContainer(val local: JobExecutor, val remote: JobExecutor)
