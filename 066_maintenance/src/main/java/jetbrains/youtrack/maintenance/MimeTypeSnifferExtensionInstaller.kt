/*
 * Registers the extension-based and magic-number MIME detectors with MimeUtil after Spring has
 * built this service. Any detector that MimeUtil already knows is skipped, so it is not registered
 * a second time.
 */
package jetbrains.youtrack.maintenance

import eu.medsea.mimeutil.MimeUtil
import eu.medsea.mimeutil.detector.ExtensionMimeDetector
import eu.medsea.mimeutil.detector.MagicMimeMimeDetector
import eu.medsea.mimeutil.detector.MimeDetector

import javax.annotation.PostConstruct

import kotlin.reflect.KClass

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class MimeTypeSnifferExtensionInstaller {

    /**
     * Detectors are listed as classes, and their fully qualified names serve as the key for both
     * the lookup and the registration below.
     */
    private val detectors: List<KClass<out MimeDetector>> = listOf(
        ExtensionMimeDetector::class,
        MagicMimeMimeDetector::class
    )

    companion object : KLogging()

    @PostConstruct
    fun start() {
        // register only the detectors that are not registered yet
        detectors.map { it.qualifiedName }
            .filter { MimeUtil.getMimeDetector(it) == null }
            .forEach {
                MimeUtil.registerMimeDetector(it)
            }
    }
}
