package com.lorsaza.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorsaza.stub.ADMIN_CALLSIGN
import com.lorsaza.stub.ADMIN_PASSWORD
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The stand-in's REST API as the admin (to prepare and check a profile), and profile form helpers. */
object ProfileRest {
    private val http = OkHttpClient()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("omb78_prefs", Context.MODE_PRIVATE)

    private fun send(method: String, path: String, body: String?, token: String?): JSONObject {
        val request = Request.Builder().url(context.getString(R.string.api_base_url) + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    fun admin(method: String, path: String, body: String? = null): JSONObject {
        val login = send("POST", "auth/login", """{"callsign":"$ADMIN_CALLSIGN","password":"$ADMIN_PASSWORD"}""", null)
        return send(method, path, body, login.getString("accessToken"))
    }

    fun me(): JSONObject = admin("GET", "users/me")

    fun completeProfile() {
        admin("PUT", "users/me", """{"rank":"Капитан","lastName":"Иванов","firstName":"Иван","patronymic":"Иванович",
            "birthDate":"1990-05-01","unit":"Штаб","position":"Командир роты","phone":"+79990001122"}""")
    }

    /** A small image file in the app's cache dir, as the gallery would hand it over. */
    fun avatarFile(name: String = "avatar.jpg"): File =
        File(context.cacheDir, name).apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
}

/** Taps [description] and answers the gallery request it starts with [file]. */
fun AppTest.pickAvatar(description: String, file: File) {
    compose.onNodeWithContentDescription(description).performScrollTo().performClick()
    compose.waitForIdle()
    compose.activityRule.scenario.onActivity {
        val shadow = shadowOf(it)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}

/** Types [typed] into the autocomplete [label] and picks [option] from its list. */
fun AppTest.pick(label: String, typed: String, option: String) {
    compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(typed)
    compose.onNode(hasText(option) and hasClickAction()).performClick()
}

/** Opens the date picker and takes the 15th of the month it shows. */
fun AppTest.pickDay15() {
    compose.onNodeWithContentDescription("Выбрать дату").performScrollTo().performClick()
    compose.onNode(hasText(" 15, ", substring = true) and hasClickAction()).performClick()
    compose.onNodeWithText("OK").performClick()
}
