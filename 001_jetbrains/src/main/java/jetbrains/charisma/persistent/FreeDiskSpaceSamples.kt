package jetbrains.charisma.persistent

import jetbrains.charisma.main.LocalScoped
import org.springframework.stereotype.Service

/**
 * Samples of the free space of the database disk, taken by VerifyUsableSpaceScheduling: each is the
 * time it was taken (ms) and the free space then (bytes). Only the latest sample is kept, since the
 * next estimate is made against it.
 */
@Service
@LocalScoped
class FreeDiskSpaceSamples {
    @Volatile
    final var latestSample: Pair<Long, Long>? = null
        private set

    fun addSample(freeSpace: Long) {
        latestSample = System.currentTimeMillis() to freeSpace
    }
}
