package com.example.registratore

import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText

import androidx.preference.PreferenceManager

import java.time.Duration
import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The activation server is a licence server: it cannot be had, and its stand-in refuses. */
@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start() }
    private val activity: RegistrationActivity

    init {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("serverUrl", server.url("/protezione/attivazione.php").toString()).commit()
        activity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
    }

    @After
    fun stopServer() = server.shutdown()

    private fun register(mail: String) {
        activity.findViewById<EditText>(R.id.mailEditText).setText(mail)
        activity.findViewById<Button>(R.id.registerButton).performClick()
    }

    /** Runs what the request's thread hands to the main thread, until the toast changes. */
    private fun awaitToast(text: String) {
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.getTextOfLatestToast() == text) break
            Thread.sleep(50)
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendsTheActivationRequestAndShowsTheRefusal() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        server.enqueue(MockResponse().setResponseCode(403))
        register(" mario.rossi@example.it ")

        assertEquals("Controllare la propria mail per completare l'attivazione", ShadowToast.getTextOfLatestToast())
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("GET", request.method)
        assertEquals("/protezione/attivazione.php?codice=a1b2c3&mail=mario.rossi%40example.it&tipo=2", request.path)
        awaitToast("Errore nella registrazione: 403")
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun badMailSendsNothingAndNoServerShowsConnectionError() {
        register("mario.rossi")
        assertEquals("Inserisci un'email valida", activity.findViewById<EditText>(R.id.mailEditText).error)
        assertEquals("Indirizzo email non valido", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)

        server.shutdown()
        register("mario.rossi@example.it")
        awaitToast("Errore di connessione")
    }
}
