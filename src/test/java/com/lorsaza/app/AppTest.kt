/*
 * Base class for the UI tests. It gives every test instance a new server on the port parsed from
 * the api_base_url resource, so the app's requests reach it, and stopServer shuts it down after
 * each test. The Compose rule starts MainActivity under Robolectric with a paused looper. The
 * server field is set at construction, before the rule launches the activity. The helpers find
 * nodes by visible text combined with a click or set-text action, and login chains openLogin with
 * them the way a person would fill the form.
 */
package com.lorsaza.app

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorsaza.stub.ADMIN_CALLSIGN
import com.lorsaza.stub.ADMIN_PASSWORD
import com.lorsaza.stub.StubServer
import com.lorsaza.stub.startStubServer
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * Base of the app's tests: a fresh stand-in server on the port the settings name, MainActivity
 * started as the launcher does, and helpers that drive it as a person would.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    protected val server: StubServer = startStubServer(
        Uri.parse(ApplicationProvider.getApplicationContext<Context>().getString(R.string.api_base_url)).port
    )

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopServer() = server.stop()

    /**
     * With substring true a partial match counts. If nothing matches within timeoutMs the wait
     * throws and fails the test.
     */
    protected fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }

    /**
     * hasClickAction keeps plain labels with the same text out of the match. This matters because
     * onNode fails unless exactly one node matches, for example with the Войти title and the Войти
     * button.
     */
    protected fun button(text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasClickAction())

    /**
     * A text field is found through its label text together with the set-text action, so a plain
     * label with the same words never matches.
     */
    protected fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasText(label) and hasSetTextAction())

    /** Types 70 + 8 = on the calculator, which opens the login. */
    protected fun openLogin() {
        // Keys are pressed in order by their labels. The wait then confirms that the result 78
        // moved the app to the login form.
        listOf("7", "0", "+", "8", "=").forEach { button(it).performClick() }
        waitForText("Войти")
    }

    protected fun login(callsign: String = ADMIN_CALLSIGN, password: String = ADMIN_PASSWORD) {
        openLogin()
        field("Позывной").performTextInput(callsign)
        field("Пароль").performTextInput(password)
        button("Войти").performClick()
    }
}
