/*
 * Three screen checks under Robolectric: the settings screen's defaults and saving them from the
 * menu, the support rows' dial and mail intents, and that the stats screen inflates its layout.
 */
package com.alsalio.invitation

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.alsalio.invitation.ui.EventStatsActivity
import com.alsalio.invitation.ui.SettingsActivity
import com.alsalio.invitation.ui.SupportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class ScreensTest : AppTest() {

    @Test
    fun settingsDefaultToOffAndTheDeviceNameAndAreSavedFromTheMenu() {
        // Fixed device values, so the default name can be checked. The expected text shows the
        // manufacturer capitalised, followed by the model.
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-G960F")
        val first = launch<SettingsActivity>().get()
        val switch = first.findViewById<Switch>(R.id.add_hardware_switch)
        val naming = first.findViewById<TextView>(R.id.wording_edit_text_input)
        assertFalse(switch.isChecked)
        assertFalse(naming.isEnabled)
        assertEquals("Samsung SM-G960F", naming.text.toString())
        assertEquals("1.0", first.findViewById<TextView>(R.id.appVersionText).text.toString())

        // Turning the switch on enables the name field. The save menu item then finishes the
        // screen, and a second launch must restore the switch and the name from storage, not from
        // the first instance.
        switch.performClick()
        assertTrue(naming.isEnabled)
        naming.text = "Caisse 2"
        shadowOf(first).clickMenuItem(R.id.action_save)
        assertTrue(first.isFinishing)

        val again = launch<SettingsActivity>().get()
        assertTrue(again.findViewById<Switch>(R.id.add_hardware_switch).isChecked)
        assertTrue(again.findViewById<TextView>(R.id.wording_edit_text_input).isEnabled)
        assertEquals("Caisse 2", again.findViewById<TextView>(R.id.wording_edit_text_input).text.toString())
    }

    @Test
    fun supportRowsDialAndMail() {
        val support = launch<SupportActivity>().get()
        support.findViewById<View>(R.id.support_phone_linear_layout).performClick()
        val dial = nextStarted()!!
        // Each row starts an implicit intent. Only its action and data are checked, not that any
        // app can handle it.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+10000000000"), dial.data)
        support.findViewById<View>(R.id.support_email_linear_layout).performClick()
        val mail = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:support@company.example"), mail.data)
    }

    @Test
    fun eventStatsOpensItsLayout() {
        // The content view is expected to hold exactly one text, the stats title.
        assertEquals(listOf("Statistiques"), texts(launch<EventStatsActivity>().get().findViewById(android.R.id.content)))
    }
}
