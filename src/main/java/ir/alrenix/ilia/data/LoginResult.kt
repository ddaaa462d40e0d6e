/*
 * Serializable login payload whose expiresIn defaults to 900 and deviceId to 0 when those fields
 * are absent from decoded input.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResult(
    val accessToken: String,
    val expiresIn: Int = 900,
    val refreshToken: String,
    val deviceId: Long = 0,
    val user: User,
)
