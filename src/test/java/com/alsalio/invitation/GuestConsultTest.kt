package com.alsalio.invitation

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.ui.GuestConsultActivity
import com.alsalio.invitation.ui.GuestEditActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Tall, so that every row is laid out. */
@Config(qualifiers = "h2000dp")
class GuestConsultTest : AppTest() {

    private fun start(id: Int): GuestConsultActivity {
        val phone = """{"id":5,"name":"Téléphone","type":"phone","mobile_value":[{"id":9,"value":"0601020304"}]}"""
        startServer(seed(guests = listOf(guest(1, "Léa", "Martin", extra = ""","fields":[$phone]"""),
            guest(2, "Hugo", "Bernard", "waiting"), guest(3, "Tom", "Petit", extra = ""","accompanying_id":1"""))))
        signIn()
        return open(Intent(app, GuestConsultActivity::class.java).putExtra("guest", Gson().fromJson(server.guest(id), Guest::class.java)))
    }

    private fun open(intent: Intent): GuestConsultActivity {
        val screen = launch<GuestConsultActivity>(intent).get()
        waitUntil("guest fetched") { !screen.findViewById<SwipeRefreshLayout>(R.id.guestDataSwipeRefresh).isRefreshing }
        return screen
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun row(screen: Activity, list: Int, position: Int) = screen.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun detailsShowGuestFieldsAndCompanions() {
        val screen = start(1)
        assertEquals(listOf("LM", "Léa Martin", "Amis", "Accepté", "Valider l'entrée", "Email", "léa@mail.example", "Téléphone", "0601020304",
            "Accompagnants", "T", "Tom Petit", "Accepté"), texts(screen.findViewById(R.id.guestDataSwipeRefresh)))

        // Only the e-mail row's e-mail button and the phone row's call and SMS buttons show.
        val opened = (0..1).map { row(screen, R.id.fieldsRecyclerView, it) }
            .flatMap { r -> listOf(R.id.email_image_view, R.id.phone_image_view, R.id.sms_image_view).map { r.findViewById<View>(it) } }
            .filter { it.visibility == View.VISIBLE }.map { it.performClick(); nextStarted()!!.let { i -> "${i.action!!.substringAfterLast('.')} ${i.data}" } }
        assertEquals(listOf("SENDTO mailto:léa@mail.example", "DIAL tel:0601020304", "SENDTO smsto:0601020304"), opened)

        // Tapping the companion opens his details, which show who invited him.
        row(screen, R.id.companionsRecyclerView, 0).findViewById<View>(R.id.guestShowCase).performClick()
        val companion = nextStarted()!!
        assertEquals(3, companion.getParcelableExtra<Guest>("guest")!!.id)
        assertTrue(screen.isFinishing)
        val tom = open(companion)
        assertEquals("Invité par", text(tom, R.id.companionsStatusTitle))
        assertEquals(listOf("L", "Léa Martin", "Accepté"), texts(tom.findViewById(R.id.companionsRecyclerView)))
    }

    @Test
    fun mainButtonAcceptsValidatesAndAbortsEntry() {
        val screen = start(2)
        fun shown() = listOf(text(screen, R.id.guestStatus), text(screen, R.id.toggleScanButton))
        assertEquals(listOf("En attente", "Inscrire"), shown())
        val button = screen.findViewById<View>(R.id.toggleScanButton)

        button.performClick()
        waitUntil("accepted") { shown() == listOf("Accepté", "Valider l'entrée") }
        assertEquals("accepted", server.guest(2).get("status").asString)

        button.performClick()
        waitUntil("scanned") { server.guest(2).get("ticket_status").asString == "scanned" }
        val at = "%tR".format(server.guest(2).get("scanned_at").asLong)
        waitUntil("shown scanned") { shown() == listOf("Scanné à $at", "Annuler l'entrée") }

        button.performClick()
        waitUntil("unscanned") { shown() == listOf("Accepté", "Valider l'entrée") }
        assertEquals("unscan", server.guest(2).get("ticket_status").asString)
    }

    @Test
    fun menuResendsRefusesEditsAndBackReturnsGuest() {
        val screen = start(1)
        val shadow = shadowOf(screen)
        shadow.clickMenuItem(R.id.action_resend_ticket_email)
        waitUntil("ticket re-sent") { ShadowToast.getTextOfLatestToast() == "Le billet a été renvoyé par email" }
        assertEquals(1, server.guest(1).get("invitation_sent_count").asInt)

        shadow.clickMenuItem(R.id.action_refuse_guest)
        waitUntil("refused") { text(screen, R.id.guestStatus) == "Refusé" }
        assertEquals("refused", server.guest(1).get("status").asString)

        // Edit gets the guest without the e-mail row the screen adds; its result is shown.
        shadow.clickMenuItem(R.id.action_edit_guest)
        val edit = shadow.nextStartedActivityForResult
        val sent = edit.intent.getParcelableExtra<Guest>("guest")!!
        assertEquals(listOf(GuestEditActivity::class.java.name, 55, "refused", "Téléphone"),
            listOf(edit.intent.component!!.className, edit.requestCode, sent.status) + sent.fields.map { it.name })
        shadow.receiveResult(edit.intent, 55, Intent().putExtra("guest", sent.copy(displayName = "Léonie Martin")))
        assertEquals("Léonie Martin", text(screen, R.id.guestName))

        screen.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("Léonie Martin", shadow.resultIntent.getParcelableExtra<Guest>("guest")!!.displayName)
    }
}
