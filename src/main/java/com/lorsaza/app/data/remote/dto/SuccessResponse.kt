/*
 * Response body with one required message string; kotlinx.serialization decoding fails if it is
 * absent.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SuccessResponse(
    val message: String
)
