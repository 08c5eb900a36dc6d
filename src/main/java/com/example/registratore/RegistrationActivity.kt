/*
 * Collects an email address and, when it is valid, sends a registration request carrying the
 * device's ANDROID_ID to a server, then closes the app's task. The click listener validates the
 * address and starts the request on a background thread. Without waiting for the answer, it shows
 * a toast and schedules finishAffinity five seconds later. Request failures are only logged and
 * shown as toasts on the UI thread.
 */
package com.example.registratore

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import java.io.IOException
import java.net.URLEncoder

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RegistrationActivity : AppCompatActivity() {

    private lateinit var mailEditText: EditText
    private lateinit var registerButton: Button

    companion object {
        const val TAG = "RegistrationActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        // Inizializza le viste
        mailEditText = findViewById(R.id.mailEditText)
        registerButton = findViewById(R.id.registerButton)

        // Imposta il listener per il pulsante di registrazione
        registerButton.setOnClickListener {
            // The trimmed input must be non-empty and match Patterns.EMAIL_ADDRESS; otherwise the
            // field shows an error and nothing is sent.
            val mail = mailEditText.text.toString().trim()
            if (mail.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                // Invia i dati di registrazione al server
                sendRegistrationData(mail)
                Toast.makeText(this, "Controllare la propria mail per completare l'attivazione", Toast.LENGTH_LONG).show()
                // finishAffinity closes this activity and those below it in the task five seconds
                // after sending, whatever the server answers.
                Handler(Looper.getMainLooper()).postDelayed({
                    finishAffinity()
                }, 5000) // 5000 millisecondi = 5 secondi
            } else {
                mailEditText.error = "Inserisci un'email valida"
                Toast.makeText(this, "Indirizzo email non valido", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendRegistrationData(email: String) {
        val codice = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val tipo = "2"
        val encodedEmail = URLEncoder.encode(email, "UTF-8")

        // L'indirizzo del server è un'impostazione, con l'indirizzo di attivazione come predefinito
        val serverUrl = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("serverUrl", "https://www.registrazione.example/protezione/attivazione.php")

        // Costruisci l'URL con i parametri della query string
        val url = "$serverUrl?codice=$codice&mail=$encodedEmail&tipo=$tipo"

        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .build()

        // execute blocks until the server answers, so it runs on a new thread; the toasts are sent
        // back to the main thread through runOnUiThread.
        Thread {
            try {
                val response: Response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    Log.d(TAG, "Registrazione inviata con successo: $responseBody")
                } else {
                    Log.e(TAG, "Errore nella registrazione: ${response.code}")
                    response.close()
                    runOnUiThread {
                        Toast.makeText(this, "Errore nella registrazione: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "Errore di connessione: ${e.message}")
                runOnUiThread {
                    Toast.makeText(this, "Errore di connessione", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
