/*
 * The unchecked exception that CctBackend's fallback writer throws for a value with no registered
 * writer.
 */
package encoding

class EncodingFailure(message: String) : RuntimeException(message)
