/*
 * Shows the app's settings, read from the default shared preferences, and writes them back when
 * the save button is pressed. loadSettings fills the fields with stored values or defaults.
 * saveSettings validates both email addresses and the emergency phone, stores all ten values,
 * sends a local settings-updated broadcast and closes the activity. Any failed check shows a toast
 * and returns before anything is written.
 */
package com.example.registratore

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.example.registratore.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        loadSettings()

        binding.saveButton.setOnClickListener {
            saveSettings()
        }
    }

    /**
     * Keys and defaults here must match the keys written in saveSettings; for example, messageHelp
     * falls back to "Ho bisogno di aiuto!" until it is first saved.
     */
    private fun loadSettings() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        binding.whoAreYouEditText.setText(sharedPreferences.getString("whoAreYou", "Utente"))
        binding.messageCoordinatesEditText.setText(sharedPreferences.getString("messageCoordinates", ""))
        binding.messageHelpEditText.setText(sharedPreferences.getString("messageHelp", "Ho bisogno di aiuto!"))
        binding.emergencyPhoneEditText.setText(sharedPreferences.getString("emergencyPhone", ""))
        binding.emergencyEmailEditText.setText(sharedPreferences.getString("emergencyEmail", ""))
        binding.useEmailCheckbox.isChecked = sharedPreferences.getBoolean("useEmail", false)
        binding.useSmsCheckbox.isChecked = sharedPreferences.getBoolean("useSms", false)
        binding.useWhatsappCheckbox.isChecked = sharedPreferences.getBoolean("useWhatsapp", false)
        binding.mailEditText.setText(sharedPreferences.getString("mail", ""))
        binding.newUseButtonCheckbox.isChecked = sharedPreferences.getBoolean("newUseButton", false)
        Log.d("SettingsActivity", "newUseButton caricato: ${binding.newUseButtonCheckbox.isChecked}")
    }

    /**
     * Every value is read first, and the editor is filled only after all checks pass, so an
     * invalid entry leaves the stored settings unchanged.
     */
    private fun saveSettings() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()

        val whoAreYou = binding.whoAreYouEditText.text.toString()
        val messageCoordinates = binding.messageCoordinatesEditText.text.toString()
        val messageHelp = binding.messageHelpEditText.text.toString()
        val emergencyPhone = binding.emergencyPhoneEditText.text.toString()
        val emergencyEmail = binding.emergencyEmailEditText.text.toString()
        val useEmail = binding.useEmailCheckbox.isChecked
        val useSms = binding.useSmsCheckbox.isChecked
        val useWhatsapp = binding.useWhatsappCheckbox.isChecked
        val mail = binding.mailEditText.text.toString()
        val newUseButton = binding.newUseButtonCheckbox.isChecked

        // Verifica la validità delle informazioni
        if (!isValidEmail(emergencyEmail)) {
            Toast.makeText(this, "Indirizzo email di emergenza non valido", Toast.LENGTH_SHORT).show()
            return
        }

        if (!isValidEmail(mail)) {
            Toast.makeText(this, "Indirizzo email non valido", Toast.LENGTH_SHORT).show()
            return
        }

        if (!isValidPhoneNumber(emergencyPhone)) {
            Toast.makeText(this, "Numero di telefono di emergenza non valido", Toast.LENGTH_SHORT).show()
            return
        }

        editor.putString("whoAreYou", whoAreYou)
        editor.putString("messageCoordinates", messageCoordinates)
        editor.putString("messageHelp", messageHelp)
        editor.putString("emergencyPhone", emergencyPhone)
        editor.putString("emergencyEmail", emergencyEmail)
        editor.putBoolean("useEmail", useEmail)
        editor.putBoolean("useSms", useSms)
        editor.putBoolean("useWhatsapp", useWhatsapp)
        editor.putString("mail", mail)
        editor.putBoolean("newUseButton", newUseButton)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // receivers of the broadcast below already read the new values.
        editor.apply()
        Log.d("SettingsActivity", "newUseButton salvato: $newUseButton")
        // Delivered only to receivers registered through LocalBroadcastManager in this process for
        // this exact action string.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.ennesoft.aiuto.ACTION_SETTINGS_UPDATED"))
        Toast.makeText(this, "Impostazioni salvate", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * The whole string must match, with no trimming, so leading or trailing spaces make the
     * address invalid.
     */
    private fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Whole-string match against Patterns.PHONE; the number is stored exactly as typed, with no
     * normalising.
     */
    private fun isValidPhoneNumber(phone: String): Boolean {
        return Patterns.PHONE.matcher(phone).matches()
    }
}
