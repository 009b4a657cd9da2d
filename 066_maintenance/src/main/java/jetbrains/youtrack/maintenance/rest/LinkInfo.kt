package jetbrains.youtrack.maintenance.rest

/**
 * A numeric link (or entity type) id of the database with its name; the name is empty while it is
 * not known.
 */
class LinkInfo(var linkId: Int = 0, var name: String = "")
