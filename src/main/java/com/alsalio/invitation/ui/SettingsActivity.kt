/*
 * Edits two device-naming preferences, a switch that enables naming and a text field holding the
 * name, kept in a private SharedPreferences file. On creation, dispatchFormData loads the stored
 * values into the form, and the switch listener keeps the field enabled only while the switch is
 * on. Values are written back only by saveFormData, which runs when an options menu item is
 * chosen; the toolbar navigation button leaves without saving.
 */
package com.alsalio.invitation.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.alsalio.invitation.R
import com.alsalio.invitation.utils.Utils

class SettingsActivity : AppCompatActivity() {

    private lateinit var enabledSwitch: Switch
    private lateinit var namingEditText: TextInputEditText
    private lateinit var deviceName: String
    private lateinit var sharedPreferences: SharedPreferences

    companion object {
        private const val INVITATION_APP_SETTINGS = "INVITATION_APP_SETTINGS"

        // Preferences main keys
        private const val INVITATION_ENABLED_NAMING = "invitation_enabled_naming"
        private const val INVITATION_CONTENT_NAMING = "invitation_content_naming"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbar = findViewById<Toolbar>(com.alsalio.lib.core.R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        toolbar.setNavigationOnClickListener { super.onBackPressed() }

        sharedPreferences = getSharedPreferences(INVITATION_APP_SETTINGS, Context.MODE_PRIVATE)
        // Must be set before dispatchFormData, because getUserPreferences falls back to it when no
        // name is stored.
        deviceName = Utils.getDeviceName()

        enabledSwitch = findViewById(R.id.add_hardware_switch)
        namingEditText = findViewById(R.id.wording_edit_text_input)

        // Set all user preferences for the form
        dispatchFormData()

        // Add some actions to fields regarding the status of the enabled hardware naming switch
        enabledSwitch.setOnCheckedChangeListener { _, checked -> namingEditText.isEnabled = checked }

        // Add current version of app in the footer
        findViewById<TextView>(R.id.appVersionText).text = Utils.getAppVersion(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    /**
     * Any menu item saves the form and leaves the screen; the item id is not checked.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        saveFormData()
        onBackPressed()
        finish()
        return super.onOptionsItemSelected(item)
    }

    private fun saveFormData() {
        val isHardwareNamingEnabled = enabledSwitch.isChecked
        // The text is saved even when the switch is off, so a disabled field still keeps its last
        // content.
        val hardwareNaming = namingEditText.text.toString()

        // Save user preferences
        setUserPreferences(isHardwareNamingEnabled, hardwareNaming)
    }

    private fun dispatchFormData() {
        val userPreferences = getUserPreferences()

        // Naming defaults to disabled when the key has never been written.
        val isHardwareNamingEnabled = userPreferences.first

        // Check for switch value
        if (isHardwareNamingEnabled) {
            enabledSwitch.isChecked = true
            namingEditText.isEnabled = true
        } else {
            enabledSwitch.isChecked = false
            namingEditText.isEnabled = false
        }

        namingEditText.text = SpannableStringBuilder(userPreferences.second)
    }

    private fun getUserPreferences(): Pair<Boolean, String?> {
        val enabledNaming = sharedPreferences.getBoolean(INVITATION_ENABLED_NAMING, false)
        // getString returns deviceName only when the key is absent; once a value is saved, an
        // empty string stays empty.
        val contentNaming = sharedPreferences.getString(INVITATION_CONTENT_NAMING, deviceName)

        return enabledNaming to contentNaming
    }

    private fun setUserPreferences(enableHardwareNaming: Boolean, hardwareNaming: String) {
        // Both keys go into one editor, and apply() updates them together in memory while writing
        // to disk in the background.
        sharedPreferences.edit().apply {
            putBoolean(INVITATION_ENABLED_NAMING, enableHardwareNaming)
            putString(INVITATION_CONTENT_NAMING, hardwareNaming)
        }.apply()
    }
}
