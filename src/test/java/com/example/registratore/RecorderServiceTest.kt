package com.example.registratore

import android.Manifest.permission
import android.app.Notification
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Environment
import android.os.Looper

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RecorderServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(RecorderService::class.java).create()
    private val service = controller.get()

    private fun <T> field(name: String): T? =
        RecorderService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service) as T?

    @Test
    fun togglesRecordingWithDingsAroundIt() {
        shadowOf(app).grantPermissions(permission.RECORD_AUDIO)
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.ding}"), ShadowMediaPlayer.MediaInfo(300, 0))

        controller.startCommand(0, 1)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Registrazione in corso", notification.extras.getString(Notification.EXTRA_TITLE))
        val recorder = shadowOf(field<MediaRecorder>("mediaRecorder"))
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) // the ding ends, then the recorder starts
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.absolutePath
        assertTrue(recorder.outputPath, Regex("${Regex.escape(dir)}/\\d{8}_\\d{6}\\.mp3").matches(recorder.outputPath))

        controller.startCommand(0, 2)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertNull(field<MediaPlayer>("mediaPlayer"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(field<MediaPlayer>("mediaPlayer")!!.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) // the end ding ends, then the service stops
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun withoutRecordAudioRecordsNothingAndStops() {
        controller.startCommand(0, 1)
        assertNull(field<MediaRecorder>("mediaRecorder"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
