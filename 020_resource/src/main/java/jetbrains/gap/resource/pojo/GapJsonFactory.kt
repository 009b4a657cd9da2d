package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.ObjectCodec

/**
 * Makes generators writing with the codec of the response being written, so that a bean rendered
 * apart (to be cached) is written as it would be in place.
 */
class GapJsonFactory(codec: ObjectCodec?) : JsonFactory(codec)
