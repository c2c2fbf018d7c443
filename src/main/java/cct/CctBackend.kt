/*
 * Sets up how an upload batch is encoded as JSON. A BatchedRequest becomes an object with one
 * logRequest field that holds its events. Any type with no writer makes the fallback throw
 * EncodingFailure, naming its class.
 */
package cct

import encoding.EncodingFailure
import io.flutter.plugin.platform.EncoderHolder
import json.EncoderSettings
import transport.BatchedRequest

class CctBackend(val readTimeout: Int) {
    /**
     * The final true turns on omitNulls, so a null field is left out; for example, {source=b,
     * code=null} is written as {"source":"b"}.
     */
    val encoderHolder = EncoderHolder(
        EncoderSettings(
            mapOf(BatchedRequest::class.java to { request: Any -> mapOf("logRequest" to (request as BatchedRequest).events) }),
            emptyMap(),
            { value: Any -> throw EncodingFailure("Couldn't find encoder for type " + value.javaClass.name) },
            true
        )
    )
}
