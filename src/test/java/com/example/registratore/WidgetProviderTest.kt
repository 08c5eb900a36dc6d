package com.example.registratore

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.widget.ImageButton

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun tapsToggleRecordingAndSwitchTheIcon() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.setAlwaysRecreateViewsDuringUpdate(true) // a home screen replaces the views on each update
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        // Robolectric also hands the tap's explicit broadcast to the receiver that onEnabled
        // registers, which a device does not, so each tap would arrive twice.
        shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(WidgetProvider.ACTION_TOGGLE_RECORDING_FROM_BLUETOOTH) }
            .forEach { app.unregisterReceiver(it.broadcastReceiver) }
        val prefs = app.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
        fun shown() = shadowOf(widgets.getViewFor(id).findViewById<ImageButton>(R.id.widget_button).drawable).createdFromResId
        assertEquals(R.drawable.play, shown())

        for ((param, recording, icon) in listOf(Triple("a", true, R.drawable.stop), Triple("c", false, R.drawable.play))) {
            widgets.getViewFor(id).findViewById<ImageButton>(R.id.widget_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedService
            assertEquals(RecorderService::class.java.name, started.component!!.className)
            assertEquals(param, started.getStringExtra("action_param"))
            assertEquals(recording, prefs.getBoolean("isRecording", !recording))
            assertEquals(icon, shown())
        }
    }

    @Test
    fun widgetPlacedWhileRecordingShowsStop() {
        app.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit().putBoolean("isRecording", true).commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        assertEquals(R.drawable.stop, shadowOf(widgets.getViewFor(id).findViewById<ImageButton>(R.id.widget_button).drawable).createdFromResId)
    }
}
