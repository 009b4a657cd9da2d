package jetbrains.youtrack.maintenance.backup

import java.io.Closeable
import jetbrains.exodus.crypto.convert.EncryptListener

/**
 * Writes an encrypted backup's files through the given listener; closing ends the output (e.g.
 * writes an archive's end records).
 */
abstract class CloseableEncryptListener(listener: EncryptListener) : EncryptListener by listener, Closeable
