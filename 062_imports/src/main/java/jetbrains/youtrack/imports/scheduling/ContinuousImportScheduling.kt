/*
 * Runs as a local cron job every ten minutes and calls start on each import whose continuous flag
 * is set, skipping all others.
 */
package jetbrains.youtrack.imports.scheduling

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.youtrack.imports.persistence.XdImport
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@LocalScoped
@Service
class ContinuousImportScheduling : LocalCronScheduling() {
    override val cron = "0 0/10 * * * ?"

    override fun execute() {
        XdImport.all().asSequence().filter { it.continuous }.forEach {
            it.start()
        }
    }
}
