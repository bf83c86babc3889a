/*
 * Drives the scanning screen under Robolectric by feeding decoded text straight to scanResult and
 * reading the coloured result banner back as a string. The helpers share one controller field:
 * scanner() launches the screen for event 100 and keeps its controller, so pause and resume act on
 * the latest launch. scan() snapshots the banner, scans, waits for a change and returns the new
 * text, so it only suits scans whose expected banner differs from the one shown. Requests counted
 * on the fake server show which scans reached the network and which the device refused on its own.
 */
package com.alsalio.invitation

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.ui.GuestConsultActivity
import com.alsalio.invitation.ui.GuestScanActivity
import com.alsalio.invitation.ui.components.ScanView
import com.alsalio.invitation.utils.HashUtils
import com.alsalio.invitation.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/** Job 14: tickets handed to the scanner as the camera decodes them, and the banner that answers. */
class ScanTest : AppTest() {

    private lateinit var controller: ActivityController<GuestScanActivity>

    private fun scanner(): GuestScanActivity {
        // Media playback gets a fixed info provider, so sounds the screen plays can be prepared
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        controller = launch(Intent(app, GuestScanActivity::class.java).putExtra("event_id", 100))
        return controller.get()
    }

    /** The result banner as "kind title / description / link", "" while hidden. */
    private fun banner(a: GuestScanActivity): String {
        val view = a.findViewById<View>(R.id.resulted_scan_guest)
        // A hidden banner reads as the empty string, which the tests compare against to see that
        // it appeared.
        if (!view.isShown) return ""
        // Maps the background colour back to a kind. If the background is not a ColorDrawable the
        // cast throws, and if it is none of the three colours first() throws, so an unexpected
        // banner fails the test instead of reading as a wrong kind.
        val kind = mapOf(R.color.successGreen to "green", R.color.md_deep_orange_400 to "orange", R.color.md_red_500 to "red")
            .entries.first { ContextCompat.getColor(app, it.key) == (view.background as ColorDrawable).color }.value
        // Title, description and link texts joined by " / ". An empty link text leaves a trailing
        // "/ ", as in the invalid string in scanErrors.
        return "$kind " + listOf(R.id.resulted_scan_guest_title, R.id.resulted_scan_guest_description, R.id.resulted_scan_guest_link_button)
            .joinToString(" / ") { a.findViewById<TextView>(it).text }
    }

    private fun GuestScanActivity.scan(text: String): String {
        val before = banner(this)
        scanResult(text)
        // The wait is on a change, not on a value, so two scans in a row with the same expected
        // banner would never see one.
        waitUntil("banner after $text") { banner(this) != before }
        return banner(this)
    }

    /**
     * Only scan_barcode calls count, so scans refused on the device add nothing.
     */
    private val scanRequests get() = server.requests.count { it.endsWith("/scan_barcode") }

    @Test
    fun scanTickets() {
        startServer(seed())
        signIn()
        val scanner = scanner()
        // The request object is kept so it can be compared by identity after the screen resumes.
        val asked = shadowOf(scanner).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in asked.requestedPermissions)
        // Refused, the dialog closes and the screen resumes: it doesn't ask again.
        controller.pause().resume()
        assertSame(asked, shadowOf(scanner).lastRequestedPermission)

        val ticket = server.ticketText(1)
        scanner.scanResult(ticket)
        scanner.scanResult(ticket) // the same ticket again within 1.5 s: dropped
        waitUntil("banner") { banner(scanner) != "" }
        assertEquals("green Léa Martin / Autorisé à entrer / Voir", banner(scanner))
        assertEquals("scanned", server.guest(1)["ticket_status"].asString)
        // The sleep passes the 1.5 s duplicate window, so scanning the same ticket again is
        // processed, and it is answered as already scanned.
        Thread.sleep(1600)
        assertEquals("orange Billet déjà scanné / Léa Martin / Voir", scanner.scan(ticket))
        // Two requests: the first scan and the one after the wait. The duplicate never reached the
        // server.
        assertEquals(2, scanRequests)

        scanner.findViewById<TextView>(R.id.resulted_scan_guest_link_button).performClick()
        // The link opens the guest screen with the scanned guest as a parcelable extra.
        val opened = nextStarted()!!
        assertEquals(GuestConsultActivity::class.java.name, opened.component!!.className)
        assertEquals(1, opened.getParcelableExtra<Guest>("guest")!!.id)
    }

    @Test
    fun scanErrors() {
        // Adds an invitation of event 101 in front of the seeded list and seats guest 5 on it, so
        // that guest has a real ticket for a different event than the scanner's 100.
        val otherEvent = """{"id":210,"event_id":101,"name":"VIP","form_id":301},"""
        startServer(seed(guests = listOf(guest(1, "Léa", "Martin"), guest(5, "Ivo", "Kern", invitation = 210)))
            .replace("\"invitations\":[", "\"invitations\":[$otherEvent"))
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val ticket = server.ticketText(1)
        val invalid = "red Billet non valide / Aucun invité trouvé / "
        // Refused on the device, at once: bad checksum, ticket type, other event, garbage.
        for (text in listOf((if (ticket.startsWith("00")) "11" else "00") + ticket.drop(2),
                ticket.replace("^102^", "^101^"), ticket.replace("^100", "^101"), "hello")) {
            val scanner = scanner()
            scanner.scanResult(text)
            // Each case gets a fresh screen. Idling the main looper is enough here because these
            // refusals make no network call.
            shadowOf(Looper.getMainLooper()).idle()
            // The text is passed as the assertion message, so a failure names the case.
            assertEquals(text, invalid, banner(scanner))
        }
        // Refused by the server: unknown barcode, guest of another event's group.
        assertEquals(invalid, scanner().scan(HashUtils.sha1("ZZZZ").take(2) + "ZZZZ^102^100"))
        // Guest 5's ticket, with its event segment rewritten to 100, passes the device check. The
        // server refuses it with the group message, and the banner still offers the guest link.
        assertEquals("orange Billet non valide / L'invité n'appartient pas au groupe autorisé / Voir",
            scanner().scan(server.ticketText(5).replace("^101", "^100")))
        // A proxy's error page instead of the server's answer.
        server.answerNextWith(502, "<html>Bad Gateway</html>")
        // An HTML body with status 502 is expected to give the same invalid banner as an unknown
        // barcode.
        assertEquals(invalid, scanner().scan(ticket))
        // Three requests: the unknown barcode, guest 5 and the 502. The four device refusals sent
        // none.
        assertEquals(3, scanRequests)
        // A refused scan leaves guest 5's ticket status unchanged.
        assertEquals("unscan", server.guest(5)["ticket_status"].asString)
    }

    @Test
    fun flashAndSoundAfterTheCameraStops() {
        startServer(seed())
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = scanner()
        val view = scanner.findViewById<ScanView>(R.id.scan_view)
        // The surface is created and then destroyed, which stops the camera before the flash
        // button and beeps are used. The test then checks only that flash stays off and that
        // nothing throws.
        view.surfaceCreated(view.holder)
        view.surfaceDestroyed(view.holder)
        scanner.findViewById<View>(R.id.flash_image_button).performClick()
        assertFalse(view.flashMode)
        view.beep(9)
        view.beep(0)
    }

    @Test
    fun ticketChecksum() {
        // A valid ticket text is the first two characters of the barcode's SHA-1 followed by the
        // barcode. Here the right prefix plus B1 passes, a different prefix fails, and the prefix
        // alone, with no barcode after it, fails.
        val checksum = HashUtils.sha1("B1").take(2)
        assertTrue(Utils.isTicketChecksumValid(checksum + "B1"))
        assertFalse(Utils.isTicketChecksumValid((if (checksum == "00") "11" else "00") + "B1"))
        assertFalse(Utils.isTicketChecksumValid(checksum))
    }
}
