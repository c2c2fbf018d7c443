/*
 * BatchedRequest holds the events of one upload. UploadReply reads nextRequestWaitMillis from a
 * JSON reply and gives 0 when the field is missing.
 */
package transport

import org.json.JSONObject
import java.io.Reader

class BatchedRequest(val events: List<Any?>)

class UploadReply(val waitMillis: Long) {
    companion object {
        // nextRequestWaitMillis may come as a number or as a numeric string.
        fun parse(reader: Reader) = UploadReply(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
    }
}
