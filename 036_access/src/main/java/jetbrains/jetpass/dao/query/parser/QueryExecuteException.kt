package jetbrains.jetpass.dao.query.parser

/** A search query could not be run, e.g. it names an unknown field or value. */
class QueryExecuteException : RuntimeException {
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
