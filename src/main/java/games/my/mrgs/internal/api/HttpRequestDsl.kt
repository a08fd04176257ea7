package games.my.mrgs.internal.api

import org.json.JSONObject

/**
 * Kotlin form of HttpRequest.Builder: HttpRequest { url(...); post(...); timeout { }; retry { } }.
 */
fun HttpRequest(block: HttpRequest.Builder.() -> Unit): HttpRequest = HttpRequest.Builder().apply(block).build()

fun HttpRequest.Builder.post(mediaType: MediaType, body: JSONObject): HttpRequest.Builder =
    post(HttpRequest.Body.create(mediaType, body.toString()))

fun HttpRequest.Builder.postJsonObject(mediaType: MediaType, block: JSONObject.() -> Unit): HttpRequest.Builder =
    post(mediaType, JSONObject().apply(block))

fun HttpRequest.Builder.timeout(block: HttpRequest.Timeout.() -> Unit) {
    timeout.block()
}

fun HttpRequest.Builder.retry(block: HttpRequest.Retry.() -> Unit) {
    retry.block()
}

/**
 * Builds the request and sends it, blocking until the reply.
 */
fun RestClient.request(block: HttpRequest.Builder.() -> Unit): HttpResponse = newCall(HttpRequest(block)).execute()
