/*
 * Writes values as JSON through Android's JsonWriter. Nulls, strings, booleans and numbers are
 * written directly. Maps become objects keyed by each key's toString(), and lists become arrays.
 * Anything else is first turned into one of these by a writer chosen by its exact class, and the
 * result is written again. EncoderSettings bundles the same four settings that the writer takes.
 */
package json

import android.util.JsonWriter
import java.io.Writer

class EncoderSettings(
    val objectWriters: Map<Class<*>, (Any) -> Map<String, Any?>>,
    val valueWriters: Map<Class<*>, (Any) -> Any?>,
    val fallbackWriter: (Any) -> Unit,
    val omitNulls: Boolean
)

// An object writer gives an object's named fields; a value writer gives the single value that
// stands for it.
class ObjectJsonWriter(
    val out: Writer,
    private val objectWriters: Map<Class<*>, (Any) -> Map<String, Any?>>,
    private val valueWriters: Map<Class<*>, (Any) -> Any?>,
    private val fallbackWriter: (Any) -> Unit,
    private val omitNulls: Boolean
) {
    /**
     * Writes straight into out; call finish() after the last value so that a buffered out is
     * flushed.
     */
    private val json = JsonWriter(out)

    fun write(value: Any?) {
        // Branch order matters: String, Boolean and Number are matched before the collection
        // cases. A NaN or infinite Number makes JsonWriter throw, because it is not lenient by
        // default.
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Map<*, *> -> {
                json.beginObject()
                for ((name, field) in value) {
                    // omitNulls drops the name and the value together, and only for map fields; a
                    // null list element is still written as null.
                    if (field != null || !omitNulls) {
                        // A null key becomes the text "null" through toString().
                        json.name(name.toString())
                        write(field)
                    }
                }
                json.endObject()
            }
            is List<*> -> {
                json.beginArray()
                value.forEach { write(it) }
                json.endArray()
            }
            else -> {
                // The lookup uses the exact runtime class, so a subclass of a registered class
                // finds no writer and reaches the fallback.
                val objectWriter = objectWriters[value.javaClass]
                val valueWriter = valueWriters[value.javaClass]
                when {
                    // An object writer wins over a value writer registered for the same class. Its
                    // result is written again, so a BatchedRequest becomes {logRequest: events},
                    // and the events are then written as a list.
                    objectWriter != null -> write(objectWriter(value))
                    valueWriter != null -> write(valueWriter(value))
                    else -> fallbackWriter(value)
                }
            }
        }
    }

    fun finish() = json.flush()
}
