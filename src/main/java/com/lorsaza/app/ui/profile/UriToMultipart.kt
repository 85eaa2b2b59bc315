package com.lorsaza.app.ui.profile

import android.content.Context
import android.net.Uri
import okhttp3.MultipartBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

fun uriToMultipart(context: Context, uriString: String): MultipartBody.Part {
    val uri = Uri.parse(uriString)
    // The whole image is read into memory, then sent under field "avatar" named avatar.jpg.
    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    val req = bytes.toRequestBody("image/*".toMediaTypeOrNull())
    return MultipartBody.Part.createFormData("avatar", "avatar.jpg", req)
}
