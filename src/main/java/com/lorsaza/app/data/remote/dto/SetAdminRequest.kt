/*
 * Request body with one boolean, isAdmin, serialized by kotlinx.serialization under that property
 * name.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SetAdminRequest(
    val isAdmin: Boolean
)
