/*
 * Bundles an upload's target URL, its batch of events and an optional API key.
 */
package backend

import transport.BatchedRequest
import java.net.URL

class HttpRequest(val url: URL, val body: BatchedRequest, val apiKey: String?)
