package ir.alrenix.ilia.data

import kotlinx.serialization.json.JsonObject

/** Error from an API call, carrying the HTTP status, an error code and the message to show. */
class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val body: JsonObject? = null,
) : Exception(message)
