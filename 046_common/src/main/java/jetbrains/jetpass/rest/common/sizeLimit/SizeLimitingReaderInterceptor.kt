/*
 * Caps how many bytes a JAX-RS request body may supply before it is read into its target type. The
 * limit comes from a single @SizeLimited annotation or a default, is checked against
 * Content-Length, then applied to the stream itself.
 */
package jetbrains.jetpass.rest.common.sizeLimit

import java.io.InputStream
import java.io.Reader
import javax.ws.rs.ext.Provider
import javax.ws.rs.ext.ReaderInterceptor
import javax.ws.rs.ext.ReaderInterceptorContext

import jetbrains.jetpass.core.io.limitSize
import jetbrains.jetpass.dao.dnq.api.SizeLimitExceededException
import jetbrains.jetpass.rest.common.wrapWithRestException

@Provider
class SizeLimitingReaderInterceptor : ReaderInterceptor {
    
    override fun aroundReadFrom(context: ReaderInterceptorContext): Any? {
        // Raw InputStream/Reader targets are unlimited (-1) unless annotated; everything else defaults to 1 MiB
        val sizeLimit = context.annotations.filterIsInstance<SizeLimited>().singleOrNull()?.value
            ?: (if (context.type == InputStream::class.java || context.type == Reader::class.java)
                    -1L
                else
                    1048576L)
        // A supplier, so each failure builds a fresh exception.
        val getException = {
            SizeLimitExceededException.inputSizeLimitExceeded(sizeLimit).wrapWithRestException()
        }
        // A negative limit, such as -1 for raw streams, skips both checks.
        if (sizeLimit >= 0) {
            context.headers.getFirst("Content-Length")?.let {
                if (it.toLong() > sizeLimit) {
                    throw getException()
                }
            }
            // Content-Length can be absent, so the stream is also wrapped with the same limit.
            context.inputStream = context.inputStream.limitSize(sizeLimit, getException)
        }
        return context.proceed()
    }
}
