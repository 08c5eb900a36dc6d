/*
 * Runs a home-screen widget that toggles recording. A tap on the widget button broadcasts
 * ACTION_TOGGLE_RECORDING back to this provider, and the Bluetooth action, received through a
 * registration made at runtime, takes the same path. sendActionToService flips the "isRecording"
 * flag in the "WidgetPrefs" preferences, starts RecorderService with "action_param" set to "c" or
 * "a", and then redraws every widget. That stored flag is the only state shared between calls, and
 * both drawing methods read it to choose the stop or play image.
 */
package com.example.registratore

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

class WidgetProvider : AppWidgetProvider() {

    companion object {
        const val TAG = "WidgetProvider"
        /**
         * Carried by the button's PendingIntent, so each tap returns here through onReceive.
         */
        const val ACTION_TOGGLE_RECORDING = "com.example.registratore.ACTION_TOGGLE_RECORDING"
        /**
         * Listened for only through the runtime registration made in onEnabled.
         */
        const val ACTION_TOGGLE_RECORDING_FROM_BLUETOOTH = "com.example.registratore.ACTION_TOGGLE_RECORDING_FROM_BLUETOOTH"
    }

    /**
     * Redraws each requested id from the stored flag.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.d(TAG, "onUpdate: Widget aggiornato")
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "onEnabled: Widget abilitato")

        // Registra il BroadcastReceiver per intercettare l'azione di Bluetooth
        val filter = IntentFilter(ACTION_TOGGLE_RECORDING_FROM_BLUETOOTH)
        try {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it. Any failure is logged and swallowed, so taps on the widget still work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.applicationContext.registerReceiver(this, filter)
            }
            Log.d(TAG, "onEnabled: BroadcastReceiver registrato correttamente")
        } catch (e: Exception) {
            Log.e(TAG, "onEnabled: Errore durante la registrazione del BroadcastReceiver", e)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "onDisabled: Widget disabilitato")

        // Deregistra il BroadcastReceiver quando l'ultimo widget viene eliminato
        try {
            // Any exception, for example when the receiver is not registered, is only logged.
            context.unregisterReceiver(this)
            Log.d(TAG, "onDisabled: BroadcastReceiver deregistrato correttamente")
        } catch (e: Exception) {
            Log.e(TAG, "onDisabled: Errore durante la deregistrazione del BroadcastReceiver", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled and the
        // other callbacks. Those actions then fall to the else branch below and log a warning.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: Azione ricevuta: ${intent.action}")

        when (intent.action) {

            ACTION_TOGGLE_RECORDING -> {
                Log.d(TAG, "onReceive: Azione ricevuta da Widget!")
                sendActionToService(context)
            }
            ACTION_TOGGLE_RECORDING_FROM_BLUETOOTH -> {
                Log.d(TAG, "onReceive: Broadcast ricevuto da Bluetooth!")
                sendActionToService(context)
            }
            else -> Log.w(TAG, "onReceive: Azione non gestita: ${intent.action}")
        }
    }

    /**
     * Toggles from the stored flag. With no stored value the flag reads false, so the first call
     * sends "a" and stores true, and the next call sends "c" and stores false.
     */
    private fun sendActionToService(context: Context) {
        val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
        val isRecording = prefs.getBoolean("isRecording", false)
        val serviceIntent = Intent(context, RecorderService::class.java)

        if (isRecording) {
            serviceIntent.putExtra("action_param", "c") // Stop
            // apply() writes to disk in the background but updates the in-memory value at once, so
            // updateWidgets below already sees the new flag.
            prefs.edit().putBoolean("isRecording", false).apply()
        } else {
            serviceIntent.putExtra("action_param", "a") // Play
            prefs.edit().putBoolean("isRecording", true).apply()
        }

        context.startService(serviceIntent)
        updateWidgets(context) // Aggiorna il widget
    }

    /**
     * Sets both the tap action and the image that matches the current flag.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_layout)

        val intent = Intent(context, WidgetProvider::class.java).apply {
            action = ACTION_TOGGLE_RECORDING
        }

        // Request code 0 with the same intent gives one shared PendingIntent for every widget.
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE stops other apps from
        // altering it.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent)
        val isRecording = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).getBoolean("isRecording", false)
        views.setImageViewResource(R.id.widget_button, if (isRecording) R.drawable.stop else R.drawable.play)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Covers every placed instance of this provider, not only the ids passed to onUpdate.
     */
    private fun updateWidgets(context: Context) {
        val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
        val isRecording = prefs.getBoolean("isRecording", false)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        // This returns an empty array when no widget is placed, and the loop then does nothing.
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java))

        for (widgetId in widgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_layout)

            if (isRecording) {
                views.setImageViewResource(R.id.widget_button, R.drawable.stop)
            } else {
                views.setImageViewResource(R.id.widget_button, R.drawable.play)
            }
            // A full update replaces the views, so the tap action is set again
            views.setOnClickPendingIntent(R.id.widget_button, PendingIntent.getBroadcast(context, 0,
                Intent(context, WidgetProvider::class.java).setAction(ACTION_TOGGLE_RECORDING),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
