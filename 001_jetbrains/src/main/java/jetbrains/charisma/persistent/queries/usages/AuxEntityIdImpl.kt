package jetbrains.charisma.persistent.queries.usages

/**
 * An aux id: one long holding the local id of a project (high 32 bits) and the local id of an
 * entity seen in that project (low 32 bits), so that counts can be kept per entity and project.
 */
object AuxEntityIdImpl {
    private const val LOCAL_ID_MASK = 0xFFFFFFFFL

    fun compose(projectLocalId: Int, localId: Long): Long =
        (projectLocalId.toLong() shl 32) or (localId and LOCAL_ID_MASK)

    fun getProjectIdFromId(auxId: Long): Int = (auxId ushr 32).toInt()
}
