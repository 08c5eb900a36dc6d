package com.example.registratore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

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

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.text(id: Int) = findViewById<EditText>(id)

    private fun SettingsActivity.save(emergencyEmail: String, mail: String, phone: String) {
        text(R.id.emergencyEmailEditText).setText(emergencyEmail)
        text(R.id.mailEditText).setText(mail)
        text(R.id.emergencyPhoneEditText).setText(phone)
        findViewById<Button>(R.id.saveButton).performClick()
    }

    @Test
    fun savesValidSettingsAndLoadsThemAgain() {
        var updates = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates++ }
        }, IntentFilter("com.ennesoft.aiuto.ACTION_SETTINGS_UPDATED"))

        val first = open()
        assertEquals("Utente", first.text(R.id.whoAreYouEditText).text.toString())
        assertEquals("Ho bisogno di aiuto!", first.text(R.id.messageHelpEditText).text.toString())
        assertFalse(first.findViewById<CheckBox>(R.id.useSmsCheckbox).isChecked)
        first.text(R.id.whoAreYouEditText).setText("Mario")
        first.findViewById<CheckBox>(R.id.useSmsCheckbox).isChecked = true
        first.save("aiuto@example.it", "mario@example.it", "+39 333 1234567")

        assertEquals("Impostazioni salvate", ShadowToast.getTextOfLatestToast())
        assertTrue(first.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, updates)
        assertEquals("mario@example.it", prefs.getString("mail", null))

        val second = open()
        assertEquals("Mario", second.text(R.id.whoAreYouEditText).text.toString())
        assertEquals("aiuto@example.it", second.text(R.id.emergencyEmailEditText).text.toString())
        assertEquals("+39 333 1234567", second.text(R.id.emergencyPhoneEditText).text.toString())
        assertTrue(second.findViewById<CheckBox>(R.id.useSmsCheckbox).isChecked)
    }

    @Test
    fun badValuesShowTheirToastAndSaveNothing() {
        val activity = open()
        activity.save("non valida", "mario@example.it", "+39 333 1234567")
        assertEquals("Indirizzo email di emergenza non valido", ShadowToast.getTextOfLatestToast())
        activity.save("aiuto@example.it", "mario@", "+39 333 1234567")
        assertEquals("Indirizzo email non valido", ShadowToast.getTextOfLatestToast())
        activity.save("aiuto@example.it", "mario@example.it", "telefono")
        assertEquals("Numero di telefono di emergenza non valido", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertTrue(prefs.all.isEmpty())
    }
}
