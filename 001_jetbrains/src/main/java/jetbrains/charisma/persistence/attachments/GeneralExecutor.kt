/*
 * Builds the thread pool BigBufferedImage creates lazily, sized by concurrencyFactor, which is the
 * available processor count.
 */
package jetbrains.charisma.persistence.attachments

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object GeneralExecutor : () -> ExecutorService {
    override fun invoke(): ExecutorService = Executors.newFixedThreadPool(BigBufferedImage.concurrencyFactor)
}
