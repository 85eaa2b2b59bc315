package com.lorsaza.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorsaza.stub.ADMIN_CALLSIGN
import com.lorsaza.stub.ADMIN_PASSWORD
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** REST calls to the stand-in server that prepare data for the tasks, map and admin tests. */
object StaffRest {
    const val PASSWORD = "Passw0rd1"

    fun call(method: String, path: String, token: String? = null, body: String? = null): JsonElement {
        val base = ApplicationProvider.getApplicationContext<Context>().getString(R.string.api_base_url)
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val ok = c.responseCode < 400
        val text = (if (ok) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        check(ok) { "$method $path: ${c.responseCode} $text" }
        return Json.parseToJsonElement(text)
    }

    /** (access token, user id). */
    fun login(callsign: String, password: String = PASSWORD): Pair<String, String> =
        call("POST", "auth/login", body = """{"callsign":"$callsign","password":"$password"}""").jsonObject
            .let { it["accessToken"]!!.jsonPrimitive.content to it["userId"]!!.jsonPrimitive.content }

    /** Fills every profile field; the last name is the callsign + "ов". */
    private fun profile(token: String, callsign: String, position: String, unit: String, showLocation: Boolean) {
        call(
            "PUT", "users/me", token,
            """{"rank":"Капитан","lastName":"${callsign}ов","firstName":"Иван","patronymic":"Петрович",""" +
                """"birthDate":"1990-01-01","unit":"$unit","position":"$position","phone":"+79990000000","showLocation":$showLocation}"""
        )
    }

    /** The admin with a complete profile, so that the app's login goes to the main screen. */
    fun admin(position: String = "Командир роты", showLocation: Boolean = false): Pair<String, String> =
        login(ADMIN_CALLSIGN, ADMIN_PASSWORD).also { profile(it.first, ADMIN_CALLSIGN, position, "Штаб", showLocation) }

    /** A user the admin creates; with a [position] its profile is filled in. */
    fun user(callsign: String, position: String? = null, unit: String = "Штаб", showLocation: Boolean = false): Pair<String, String> {
        call("POST", "admin/users", login(ADMIN_CALLSIGN, ADMIN_PASSWORD).first, """{"callsign":"$callsign","password":"$PASSWORD"}""")
        return login(callsign).also { if (position != null) profile(it.first, callsign, position, unit, showLocation) }
    }

    fun task(token: String, title: String, assigneeId: String, markers: String = "[]") =
        call("POST", "tasks", token, """{"title":"$title","assignedTo":"$assigneeId","markers":$markers}""")
}
