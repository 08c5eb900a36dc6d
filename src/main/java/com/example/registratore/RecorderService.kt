/*
 * Records microphone audio to a timestamped file in the app's external music directory, as a
 * foreground service where each start command toggles between starting and stopping. A start shows
 * the notification, prepares the recorder and plays a chime. The recorder is started only from
 * that chime's completion listener. A stop halts and releases the recorder at once, then plays the
 * chime again after one second, and that chime's completion ends the service. The flags
 * isRecording, recordingActive and playEndSound carry this state between the main-thread
 * callbacks.
 */
package com.example.registratore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecorderService : Service() {

    /**
     * Toggled by every start command; it tracks what the caller last asked for, while
     * recordingActive tracks whether a prepared recorder exists.
     */
    private var isRecording = false
    /**
     * True from a successful prepare until the recorder is stopped or fails to stop; it guards
     * stopRecordingInternal and the shutdown after the end chime.
     */
    private var recordingActive = false
    private var mediaRecorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Chooses what the chime's completion does: false starts the recorder, true shuts the service
     * down once no recording is active.
     */
    private var playEndSound = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds between stopping the recorder and playing the end chime.
     */
    private val stopDelay: Long = 1000
    private val NOTIFICATION_ID = 2
    private val NOTIFICATION_CHANNEL_ID = "RecorderServiceChannel"

    companion object {
        const val TAG = "RecorderService"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate: Service creato")
    }

    /**
     * Creates the channel before building a notification that uses its id, then promotes the
     * service to the foreground for the length of the recording; tapping the notification opens
     * MainActivity.
     */
    private fun startForegroundService() {
        createNotificationChannel()
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val notification: Notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Registrazione in corso")
            .setContentText("Registrazione audio in corso...")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Example: the first command sets isRecording true and, with no active recording, starts one;
     * the second sets it false and stops the active one. START_NOT_STICKY means the system does
     * not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: Servizio avviato")
        // Ogni comando alterna tra avvio e arresto della registrazione
        isRecording = !isRecording
        if (isRecording) {
            if (!recordingActive) {
                playEndSound = false
                startForegroundService()
                startRecording()
            }
        } else if (recordingActive) {
            stopRecordingInternal()
        }
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Registrazione Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(serviceChannel)
    }

    /**
     * If the permission is missing or prepare fails, the service stops itself and recordingActive
     * stays false. Capture does not begin here: prepare only readies the recorder, and start is
     * called later by the chime's completion listener.
     */
    private fun startRecording() {
        Log.d(TAG, "startRecording: Inizio registrazione")

        // Controllo dei permessi
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "startRecording: Permesso RECORD_AUDIO non concesso")
            stopSelf()
            return
        }

        try {
            // Creazione del file di output
            outputFile = createOutputFile()

            // Inizializzazione del MediaRecorder
            mediaRecorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(outputFile?.absolutePath)
                try {
                    prepare()
                } catch (e: IOException) {
                    Log.e(TAG, "startRecording: Errore durante la preparazione del MediaRecorder", e)
                    release()
                    stopSelf()
                    // This return leaves startRecording itself, so mediaRecorder is never assigned
                    // and no chime plays.
                    return
                }
            }

            Log.d(TAG, "startRecording: Registrazione avviata")
            recordingActive = true
            playEndSound = false
            // playEndSound is false here, so when this chime completes it starts the recorder.
            playSound()
        } catch (e: Exception) {
            Log.e(TAG, "startRecording: Errore durante l'avvio della registrazione", e)
            stopSelf()
        }
    }

    private fun startMediaRecorder(){
        mediaRecorder?.start()
    }
    private fun stopRecording() {
        Log.d(TAG, "stopRecording: Richiesta stop registrazione")
    }

    /**
     * recordingActive turns false before the delayed chime is posted. When that chime completes,
     * its listener therefore sees no active recording and calls stopService.
     */
    private fun stopRecordingInternal() {
        Log.d(TAG, "stopRecordingInternal: Inizio stop registrazione")
        if (recordingActive) {
            try {
                // MediaRecorder.stop throws IllegalStateException if start was never called, for
                // example when a stop command arrives while the start chime is still playing. The
                // catch then releases the recorder and ends the service at once, with no end
                // chime.
                mediaRecorder?.stop()
                mediaRecorder?.release()
                mediaRecorder = null

                Log.d(TAG, "stopRecordingInternal: Registrazione fermata e file salvato: ${outputFile?.absolutePath}")
                recordingActive = false
                // Fermare la registrazione immediatamente e riprodurre il suono con un ritardo
                handler.postDelayed({
                    Log.d(TAG, "stopRecordingInternal: Chiamata a playSound ritardata")
                    playEndSound = true
                    playSound()
                }, stopDelay)
            } catch (e: Exception) {
                Log.e(TAG, "stopRecordingInternal: Errore durante l'arresto della registrazione", e)
                mediaRecorder?.release()
                mediaRecorder = null
                recordingActive = false
                stopService() // Chiama stopService per gestire il caso di errore
            }
        } else {
            Log.w(TAG, "stopRecordingInternal: Nessuna registrazione in corso")
        }
    }

    /**
     * The name carries the time only to the second, so two recordings started within the same
     * second get the same path and the later one writes over the earlier.
     */
    private fun createOutputFile(): File? {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "$timeStamp.mp3"
        return try {
            val outputDir: File? = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
            File(outputDir, fileName)
        } catch (e: IOException) {
            Log.e(TAG, "createOutputFile: Errore durante la creazione del file di output", e)
            null
        }
    }

    /**
     * Both branches load the same raw resource; only the log line and the completion behaviour
     * differ with playEndSound. If MediaPlayer.create returns null, the calls below do nothing and
     * the completion step never runs.
     */
    private fun playSound() {
        Log.d(TAG, "playSound: Inizio riproduzione suono")
        if (playEndSound) {
            mediaPlayer = MediaPlayer.create(this, R.raw.ding)
            Log.d(TAG, "playSound: Riproduzione suono di fine registrazione")
        }
        else{
            mediaPlayer = MediaPlayer.create(this, R.raw.ding)
            Log.d(TAG, "playSound: Riproduzione suono di inizio registrazione")
        }
        // The player is released only after playback ends, and the field is cleared so the next
        // chime creates a new player.
        mediaPlayer?.setOnCompletionListener {
            it.release()
            mediaPlayer = null
            Log.d(TAG, "playSound: Riproduzione suono completata")
            if (!playEndSound) {
                startMediaRecorder()
            } else if (!recordingActive) {
                stopService()
            }
        }
        mediaPlayer?.start()
    }


    /**
     * STOP_FOREGROUND_REMOVE also takes the notification away before the service stops.
     */
    private fun stopService() {
        Log.d(TAG, "stopService: Chiamata a stopService")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Stops any recording still active when the system destroys the service; with none, it only
     * logs a warning.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy: Servizio distrutto")
        stopRecordingInternal()
    }
}
