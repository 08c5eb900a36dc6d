package com.example.registratore

import android.Manifest.permission
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val all = arrayOf(permission.RECORD_AUDIO, permission.BLUETOOTH_SCAN, permission.BLUETOOTH_CONNECT, permission.POST_NOTIFICATIONS)

    @Test
    fun grantedStartsBluetoothScanAndButtonsOpenScreens() {
        shadowOf(app).grantPermissions(*all)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val started = shadowOf(app).nextStartedService
        assertEquals(Bluetooth::class.java.name, started.component!!.className)
        Robolectric.buildService(Bluetooth::class.java, started).create()
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.size)

        activity.findViewById<Button>(R.id.settingsButton).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.registrationButton).performClick()
        assertEquals(RegistrationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutPermissionsAsksAndStartsOnlyOnceGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(all.toList(), request.requestedPermissions.toList())
        assertNull(shadowOf(app).nextStartedService)

        val denied = IntArray(all.size) { PackageManager.PERMISSION_GRANTED }.also { it[0] = PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, all, denied)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(*all)
        activity.onRequestPermissionsResult(request.requestCode, all, IntArray(all.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(Bluetooth::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
