/*
 * Pairs a required message text with an optional unit that defaults to null.
 */
package com.lorsaza.app.data.remote.dto

data class NotifyRequest(
    val message: String,
    val unit: String? = null
)
