/*
 * Converts SVG icons into PNG icons for email attachments and passes every other content type
 * through untouched. The SVG case returns a wrapper icon with the PNG MIME type and the same id.
 * It transcodes lazily through Batik the first time its stream is read and then serves the cached
 * bytes.
 */
package jetbrains.jetpass.notification

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder

class SVGImageConverter {
    companion object {
        val SVG_MIME_TYPE = "image/svg+xml"
        val PNG_MIME_TYPE = "image/png"
    }

    fun convert(icon: FMIcon, size: Float): FMIcon {
        // The MIME type must equal the SVG constant exactly; any other string, including variants
        // with parameters, falls to the pass-through branch.
        when(icon.contentType){
            // if icon in SVG format converts it to PNG
             SVG_MIME_TYPE -> {
                 return object : FMIcon(PNG_MIME_TYPE, icon.id) {
                     // rendered PNG, cached after the first request
                     var bytes: ByteArray? = null

                     /**
                      * The source SVG stream is read only on the first call. If transcoding
                      * throws, bytes stays null and the next access tries again.
                      */
                     override val inputStream: InputStream get() {
                         if (bytes == null) {
                             val t = PNGTranscoder()
                             // TODO calculate width and height basing on image dimension
                             t.addTranscodingHint(PNGTranscoder.KEY_WIDTH, size)
                             val input = TranscoderInput(icon.inputStream)
                             val os = ByteArrayOutputStream()
                             val output = TranscoderOutput(os)
                             t.transcode(input, output)
                             os.close()
                             bytes = os.toByteArray()
                         }
                         // Each call returns a fresh stream over the cached bytes, so the icon can
                         // be read more than once.
                         return ByteArrayInputStream(bytes!!)
                     }
                 }
             }
            else -> return icon
        }
    }
}
