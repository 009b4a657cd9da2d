/*
 * Resizes an image to an exact size in several draws. Each dimension above its target is halved
 * per step until both dimensions match. Every step is drawn into a file-backed image from
 * BigBufferedImage.
 */
package jetbrains.charisma.persistence.attachments

import com.mortennobel.imagescaling.AdvancedResizeOp
import com.mortennobel.imagescaling.DimensionConstrain

import java.awt.RenderingHints
import java.awt.image.BufferedImage

class BigImageMultiStepRescaleOp(dstWidth: Int, dstHeight: Int, private val renderingHintInterpolation: Any =
RenderingHints.VALUE_INTERPOLATION_BILINEAR) : AdvancedResizeOp(DimensionConstrain.createAbsolutionDimension(dstWidth, dstHeight)) {
    override fun doFilter(img: BufferedImage, dest: BufferedImage?, dstWidth: Int, dstHeight: Int): BufferedImage {
        var dst: BufferedImage
        dst = img
        var w = img.width
        var h = img.height
        while (true) {
            // For example, width 2000 to 640 goes to 1000, then 500 is clamped up to 640, and the
            // loop stops. A dimension already at or below its target jumps straight to it, so
            // enlarging takes one step.
            if (w > dstWidth) {
                w /= 2
                if (w < dstWidth) {
                    w = dstWidth
                }
            } else {
                w = dstWidth
            }
            if (h > dstHeight) {
                h /= 2
                if (h < dstHeight) {
                    h = dstHeight
                }
            } else {
                h = dstHeight
            }
            // The caller's dest is reused only on the final step and only when its size matches
            // exactly. Otherwise a new file-backed image is allocated.
            val swap = if (dest != null && dest.width == w && dest.height == h && w == dstWidth && h == dstHeight)
                dest
            else BigBufferedImage.allocate(img.colorModel, w, h)
            val outputGraphics2D = swap.createGraphics()
            outputGraphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, renderingHintInterpolation)
            outputGraphics2D.drawImage(dst, 0, 0, w, h, null)
            outputGraphics2D.dispose()
            // intermediate images are released as soon as the next step is drawn
            if (dst !== img) {
                BigBufferedImage.dispose(dst)
            }
            dst = swap
            if (w == dstWidth && h == dstHeight) {
                break
            }
        }
        return dst
    }
}
