package com.example.registratore

import android.Manifest.permission
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult

import java.util.UUID

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val characteristic = BluetoothGattCharacteristic(Bluetooth.CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val descriptor = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)

    private fun device(address: String, name: String): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    private fun press(gatt: BluetoothGatt, value: String) {
        characteristic.value = value.toByteArray()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
    }

    @Test
    fun buttonPressesToggleRecordingAndTheLinkIsKept() {
        shadowOf(app).grantPermissions(permission.BLUETOOTH_SCAN, permission.BLUETOOTH_CONNECT)
        val controller = Robolectric.buildService(Bluetooth::class.java).create()
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val scanCallback = scanner.scanCallbacks.single()

        val other = device("00:11:22:33:44:55", "altro")
        scanCallback.onScanResult(1, ScanResult(other, null, -50, 0L))
        assertTrue(shadowOf(other).bluetoothGatts.isEmpty())
        assertEquals(1, scanner.scanCallbacks.size)

        val button = device("AA:BB:CC:DD:EE:FF", Bluetooth.DEVICE_NAME)
        scanCallback.onScanResult(1, ScanResult(button, null, -50, 0L))
        assertTrue(scanner.scanCallbacks.isEmpty())
        val gatt = shadowOf(button).bluetoothGatts.single()

        characteristic.addDescriptor(descriptor)
        val service = BluetoothGattService(Bluetooth.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)

        press(gatt, "1")
        val started = shadowOf(app).nextStartedService
        assertEquals(RecorderService::class.java.name, started.component!!.className)
        assertEquals("1", started.getStringExtra("data_string"))
        press(gatt, "1")
        assertNull(shadowOf(app).nextStartedService)
        press(gatt, "0")
        assertEquals("0", shadowOf(app).nextStartedService.getStringExtra("data_string"))

        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(shadowOf(gatt).isClosed)
        val again = shadowOf(button).bluetoothGatts.last()
        assertEquals(2, shadowOf(button).bluetoothGatts.size)

        controller.destroy()
        assertTrue(shadowOf(again).isClosed)
        assertEquals(2, shadowOf(button).bluetoothGatts.size)
    }

    @Test
    fun destroyWhileScanningStopsTheScan() {
        shadowOf(app).grantPermissions(permission.BLUETOOTH_SCAN, permission.BLUETOOTH_CONNECT)
        val controller = Robolectric.buildService(Bluetooth::class.java).create()
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
        controller.destroy()
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun startsWithBluetoothOffWithoutScanning() {
        shadowOf(app).grantPermissions(permission.BLUETOOTH_SCAN, permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        val service = Robolectric.buildService(Bluetooth::class.java).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }
}
