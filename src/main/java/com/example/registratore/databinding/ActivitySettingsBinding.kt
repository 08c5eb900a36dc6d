package com.example.registratore.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import com.example.registratore.R

/**
 * View binding of res/layout/activity_settings.xml, written by hand as Android's view-binding
 * generator would write it (that generator is not part of this Maven build).
 */
class ActivitySettingsBinding private constructor(val root: View) {
    val whoAreYouEditText: EditText = root.findViewById(R.id.whoAreYouEditText)
    val messageCoordinatesEditText: EditText = root.findViewById(R.id.messageCoordinatesEditText)
    val messageHelpEditText: EditText = root.findViewById(R.id.messageHelpEditText)
    val emergencyPhoneEditText: EditText = root.findViewById(R.id.emergencyPhoneEditText)
    val emergencyEmailEditText: EditText = root.findViewById(R.id.emergencyEmailEditText)
    val mailEditText: EditText = root.findViewById(R.id.mailEditText)
    val useEmailCheckbox: CheckBox = root.findViewById(R.id.useEmailCheckbox)
    val useSmsCheckbox: CheckBox = root.findViewById(R.id.useSmsCheckbox)
    val useWhatsappCheckbox: CheckBox = root.findViewById(R.id.useWhatsappCheckbox)
    val newUseButtonCheckbox: CheckBox = root.findViewById(R.id.newUseButtonCheckbox)
    val saveButton: Button = root.findViewById(R.id.saveButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivitySettingsBinding =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false))
    }
}
