/*
 * Runs as a foreground service that scans for Bluetooth LE advertisers, connects over GATT to the
 * first one whose name equals DEVICE_NAME, and subscribes to notifications on CHARACTERISTIC_UUID.
 * Control passes from onCreate to startScan, then scanCallback, connectToDevice and gattCallback,
 * whose callbacks chain connection, service discovery and notification setup. Each received
 * payload that differs from the previous one is decoded as UTF-8 and handed to RecorderService.
 * The flags isScanning and isAppClosing, plus the stored bluetoothGatt and connectedDevice, are
 * shared by these paths. They decide whether a scan may start or stop and whether a dropped link
 * is retried or closed.
 */
package com.example.registratore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.IBinder
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import java.util.UUID

import kotlin.text.Charsets

class Bluetooth : Service() {
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Guards startScan and stopScan, so a second start while scanning, or a stop with no scan
     * running, only logs and returns.
     */
    private var isScanning = false
    /**
     * Set only in onDestroy. On disconnect it chooses between reconnecting and closing for good.
     */
    private var isAppClosing = false
    /**
     * Kept after a disconnect so the reconnect path can call connectToDevice again without a new
     * scan.
     */
    private var connectedDevice: BluetoothDevice? = null

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "BluetoothServiceChannel"
        private const val NOTIFICATION_ID = 1
        const val ACTION_TOGGLE_RECORDING = "com.example.registratore.ACTION_TOGGLE_RECORDING"
        const val EXTRA_DATA = "com.example.registratore.EXTRA_DATA"
        const val TAG = "BluetoothService"
        val SERVICE_UUID: UUID = UUID.fromString("12345678-1234-5678-1234-123456789abc") // Sostituisci con l'UUID del tuo servizio
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("abcdef01-1234-5678-1234-56789abcdef0") // Sostituisci con l'UUID della tua caratteristica
        const val DEVICE_NAME = "push_ennesoft" // Nome del dispositivo da cercare
    }

    /**
     * Order matters: the channel must exist before startForeground posts a notification on it, and
     * the service is in the foreground before scanning starts.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate: Servizio Bluetooth creato")
        createNotificationChannel()
        startForegroundService()
        startScan()
    }

    /**
     * All setup happens in onCreate, so repeated start requests only log. START_STICKY asks the
     * system to recreate the service if it is killed, and that new onCreate starts a fresh scan.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: Servizio Bluetooth avviato")
        return START_STICKY
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun createNotificationChannel() {
        val notificationChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Bluetooth Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(notificationChannel)
    }


    /**
     * Tapping the notification opens MainActivity; startForeground then ties this notification to
     * the service for as long as it runs.
     */
    private fun startForegroundService() {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val notification: Notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Bluetooth Service")
            .setContentText("Connesso al dispositivo Bluetooth...")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Each failed check logs and returns with isScanning still false, so a later call can try
     * again.
     */
    private fun startScan() {
        Log.d(TAG, "startScan: Avvio scansione")
        if (bluetoothAdapter == null) {
            Log.e(TAG, "startScan: Bluetooth non supportato")
            return
        }

        if (isScanning) {
            Log.d(TAG, "startScan: Scansione già in corso")
            return
        }

        // Verifica se il permesso BLUETOOTH_SCAN è concesso
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "startScan: Permesso BLUETOOTH_SCAN non concesso")
            // Gestisci la mancanza del permesso (ad es. chiedilo all'utente)
            return
        }

        // bluetoothLeScanner is null when the adapter is off
        if (bluetoothAdapter.bluetoothLeScanner == null) {
            Log.e(TAG, "startScan: Bluetooth disattivato")
            return
        }
        // No scan filters are passed, so every nearby advertiser is reported and the name match is
        // done in scanCallback.
        bluetoothAdapter.bluetoothLeScanner.startScan(scanCallback)
        isScanning = true
        Log.d(TAG, "startScan: Scansione avviata")
    }

    /**
     * Mirrors startScan's checks. If the permission is missing it returns before clearing
     * isScanning.
     */
    private fun stopScan() {
        Log.d(TAG, "stopScan: Fermo scansione")
        if (bluetoothAdapter == null) {
            Log.e(TAG, "stopScan: Bluetooth non supportato")
            return
        }

        if (!isScanning) {
            Log.d(TAG, "stopScan: Scansione non in corso")
            return
        }

        // Verifica se il permesso BLUETOOTH_SCAN è concesso
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "stopScan: Permesso BLUETOOTH_SCAN non concesso")
            // Gestisci la mancanza del permesso (ad es. chiedilo all'utente)
            return
        }

        // If the adapter has been switched off the scanner is null and nothing is stopped, yet the
        // flag below is still cleared.
        bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        isScanning = false
        Log.d(TAG, "stopScan: Scansione fermata")
    }

    /**
     * A result with a null name or any other name is only logged. On a match the scan is stopped
     * first, then a GATT connection is opened to that device.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            result?.let { scanResult ->
                scanResult.device?.let { device ->
                    Log.d(TAG, "onScanResult: Dispositivo trovato: ${device.name}, Indirizzo: ${device.address}")

                    if (device.name == DEVICE_NAME) {
                        Log.d(TAG, "onScanResult: Connessione al dispositivo: ${device.name}")
                        stopScan()
                        connectToDevice(device)
                    }
                }
            }
        }

        // Only logs the error code; no retry is scheduled here.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "onScanFailed: Errore nella scansione: $errorCode")
        }
    }

    /**
     * autoConnect false requests a direct connection attempt. The outcome arrives in gattCallback,
     * and the device is remembered for reconnection.
     */
    private fun connectToDevice(device: BluetoothDevice) {
        Log.d(TAG, "connectToDevice: Connessione al dispositivo: ${device.name}")
        // Verifica se il permesso BLUETOOTH_CONNECT è concesso
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "connectToDevice: Permesso BLUETOOTH_CONNECT non concesso")
            // Gestisci la mancanza del permesso (ad es. chiedilo all'utente)
            return
        }
        bluetoothGatt = device.connectGatt(this, false, gattCallback)
        connectedDevice = device
    }

    /**
     * Callbacks form a chain: STATE_CONNECTED triggers discoverServices, onServicesDiscovered
     * enables notifications, and onCharacteristicChanged forwards each new value.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        // Only the single most recent payload is kept. For notifications A, A, B, A, the second A
        // is dropped but the final A is forwarded, because it differs from B.
        private var lastDataString: String = "" // Variabile per memorizzare l'ultimo dato ricevuto

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i(TAG, "onConnectionStateChange: Connesso al dispositivo GATT")
                    // Replaces the handle stored by connectToDevice with the one from the
                    // callback, so onDestroy disconnects the live connection.
                    bluetoothGatt = gatt
                    bluetoothGatt?.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i(TAG, "onConnectionStateChange: Disconnesso dal dispositivo GATT")
                    // While the service is not being destroyed, every disconnect closes the old
                    // GATT handle before opening a new one to the same device. This repeats until
                    // onDestroy sets isAppClosing.
                    if (!isAppClosing) {
                        Log.i(TAG, "onConnectionStateChange: Tentativo di riconnessione...")
                        gatt?.close() // Chiudi la connessione GATT precedente
                        bluetoothGatt = null // Resetta l'oggetto GATT
                        // Riprova a connetterti
                        connectedDevice?.let { connectToDevice(it) }
                    } else {
                        gatt?.close() // Chiudi la connessione GATT
                        bluetoothGatt = null // Resetta l'oggetto GATT
                    }
                }
            }
        }

        // Every discovered service is searched, not only SERVICE_UUID, and any characteristic with
        // a matching UUID is subscribed. Subscribing takes two steps:
        // setCharacteristicNotification enables local delivery, and writing
        // ENABLE_NOTIFICATION_VALUE to the CCC descriptor asks the remote device to send
        // notifications.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onServicesDiscovered: Servizi scoperti")
                gatt?.services?.forEach { service ->
                    Log.i(TAG, "onServicesDiscovered: Service UUID: ${service.uuid}")
                    service.characteristics.forEach { characteristic ->
                        Log.i(TAG, "onServicesDiscovered:   Characteristic UUID: ${characteristic.uuid}")
                        if (characteristic.uuid == CHARACTERISTIC_UUID) {
                            Log.i(TAG, "onServicesDiscovered:   Trovata caratteristica corretta")
                            gatt?.setCharacteristicNotification(characteristic, true)
                            val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) // UUID standard per CCC descriptor
                            descriptor?.apply {
                                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                gatt?.writeDescriptor(this)
                                Log.d(TAG, "onServicesDiscovered: Notifications enabled for characteristic")
                            } ?: Log.e(TAG, "onServicesDiscovered: Descriptor not found for characteristic")
                        }
                    }
                }
            } else {
                Log.w(TAG, "onServicesDiscovered: Errore nella scoperta dei servizi: $status")
            }
        }

        // Reads the payload from characteristic.value; a null characteristic or value is ignored.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            characteristic?.value?.let { value ->
                val dataString = String(value, Charsets.UTF_8) // Converte il byte array in stringa UTF-8
                Log.d(TAG, "onCharacteristicChanged: Dati ricevuti: $dataString")

                // Evita di processare dati duplicati
                if (dataString == lastDataString) {
                    Log.d(TAG, "onCharacteristicChanged: Dati duplicati ignorati")
                    return
                }
                lastDataString = dataString

                // Each distinct payload becomes a separate startService call carrying the text
                // under the extra key "data_string".
                val intent = Intent(this@Bluetooth, RecorderService::class.java).apply {
                    putExtra("data_string", dataString)
                }
                startService(intent)
            }
        }
    }
    /**
     * Looks up the widgets registered for WidgetProvider and, if any exist, broadcasts
     * ACTION_TOGGLE_RECORDING to the first one through a PendingIntent.
     */
    private fun sendDataToWidget(data: String) {
        Log.d(TAG, "sendDataToWidget: Invio PendingIntent")

        // Ottieni l'istanza di AppWidgetManager
        val appWidgetManager = AppWidgetManager.getInstance(this)

        // Ottieni l'ID del widget (assumiamo che ci sia solo uno widget)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(this, WidgetProvider::class.java))

        if (appWidgetIds.isNotEmpty()) {
            val appWidgetId = appWidgetIds[0] // Prendi il primo ID widget

            // PendingIntent matching ignores extras, so the per-widget data URI and requestCode
            // keep one PendingIntent per widget. FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing match.
            val intent = Intent(this, WidgetProvider::class.java).apply {
                action = ACTION_TOGGLE_RECORDING
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Imposta un URI unico per questo intent basato sull'ID del widget
                this.data = Uri.parse("custom://widgetprovider/press/$appWidgetId")
            }

            val pendingIntent = PendingIntent.getBroadcast(
                this,
                appWidgetId, // Usa l'ID del widget come requestCode
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // send throws CanceledException if the PendingIntent has been cancelled; that case is
            // only logged.
            try {
                pendingIntent.send()
                Log.d(TAG, "sendDataToWidget: PendingIntent inviato con successo")
            } catch (e: PendingIntent.CanceledException) {
                Log.e(TAG, "sendDataToWidget: Errore nell'invio del PendingIntent: ${e.message}")
            }
        } else {
            Log.e(TAG, "sendDataToWidget: Nessun widget trovato")
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy: Servizio Bluetooth distrutto")
        // Set before disconnecting, so any STATE_DISCONNECTED callback takes the close branch
        // instead of reconnecting.
        isAppClosing = true // Imposta il flag quando l'app si chiude
        stopScan()
        bluetoothGatt?.let {
            // Verifica se il permesso BLUETOOTH_CONNECT è concesso
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "onDestroy: Permesso BLUETOOTH_CONNECT non concesso")
                // Gestisci la mancanza del permesso (ad es. chiedilo all'utente)
                return
            }
            // disconnect ends the link and close then releases the GATT client; the field is
            // cleared so no later code reuses the closed handle.
            it.disconnect()
            it.close()
            bluetoothGatt = null
        }
        stopSelf()
    }
}
