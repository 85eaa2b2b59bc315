/*
 * Builds file paths in the app cache for camera photos, videos and video notes, each with a
 * content URI from the app's FileProvider, so another app can write to that path. The three create
 * methods differ only in subfolder, name prefix and extension. Each one makes sure its subfolder
 * exists but does not create the file. getFileSizeMb divides the byte length by 1024², so 3 145
 * 728 bytes give 3.0.
 */
package com.lorsaza.app.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/** Создаёт файлы и URI для камеры/видеокамеры */
@Singleton
class MediaUtils @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Создать файл для фото с камеры */
    fun createImageFile(): Pair<File, Uri> {
        // Names have one-second resolution, so two calls within the same second return the same
        // path.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val dir = File(context.cacheDir, "images").also { it.mkdirs() }
        val file = File(dir, "IMG_$stamp.jpg")
        // The authority is the package name plus ".provider". getUriForFile throws if no provider
        // with that authority lists the directory among its paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        return file to uri
    }

    /** Создать файл для видео с камеры */
    fun createVideoFile(): Pair<File, Uri> {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val dir = File(context.cacheDir, "videos").also { it.mkdirs() }
        val file = File(dir, "VID_$stamp.mp4")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        return file to uri
    }

    /** Создать файл для видеосообщения (кружок) */
    fun createVideoNoteFile(): Pair<File, Uri> {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // Video notes get their own subfolder, apart from ordinary videos.
        val dir = File(context.cacheDir, "video_notes").also { it.mkdirs() }
        val file = File(dir, "VNOTE_$stamp.mp4")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        return file to uri
    }

    /** Получить размер файла в МБ */
    fun getFileSizeMb(file: File): Double = file.length() / (1024.0 * 1024.0)
}
