/*
 * Drives the guest edit and add screens under Robolectric against a freshly seeded local server:
 * it fills their forms, presses save or validate, and checks the dialogs and field errors shown
 * and what the server then holds. The helpers at the top build the JSON of form fields and values
 * for the seed, and read a stored guest back as one comparable string. Each test starts the
 * server, signs in, launches the screen with its intent extras and polls with waitUntil for
 * asynchronous replies. Two tests shut the server down before saving to reach the failure paths.
 */
package com.alsalio.invitation

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.models.Invitation
import com.alsalio.invitation.ui.GuestAddActivity
import com.alsalio.invitation.ui.GuestEditActivity
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 12 and 13: editing and adding a guest, checked against what the server stored. */
class GuestFormsTest : AppTest() {

    /**
     * Builds the comma-joined option objects of one field; options(51 to "Vin") gives
     * {"id":51,"name":"Vin"}. Names are inserted as is, so a quote in one would break the JSON.
     */
    private fun options(vararg o: Pair<Int, String>) = o.joinToString(",") { """{"id":${it.first},"name":"${it.second}"}""" }
    /**
     * JSON of one form field. A null value gives an empty mobile_value array, as for a field
     * nobody has filled, and options defaults to none.
     */
    private fun field(id: Int, name: String, type: String, value: String?, options: String = "") =
        """{"id":$id,"name":"$name","type":"$type","option":[$options],"mobile_value":[${value ?: ""}]}"""
    /**
     * One stored value with its own id, placed inside a field's mobile_value array.
     */
    private fun value(id: Int, text: String) = """{"id":$id,"value":"$text"}"""

    /** Each stored field as `name=id:value`, values joined by `+`. */
    private fun stored(guestId: Int) = server.guest(guestId).getAsJsonArray("fields").joinToString { f ->
        f.asJsonObject["name"].asString + "=" + f.asJsonObject["mobile_value"].asJsonArray
            .joinToString("+") { "${it.asJsonObject["id"].asInt}:${it.asJsonObject["value"].asString}" }
    }

    /**
     * Walks the view tree depth-first, so the texts of checked buttons come out in layout order.
     * Switches, checkboxes and radio buttons all count, since each is a CompoundButton.
     */
    private fun checked(v: View): List<String> = when (v) {
        is CompoundButton -> if (v.isChecked) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { checked(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the first view below this one whose text contains the given text, matched as a
     * case-insensitive substring. When nothing matches, indexing [0] throws rather than failing an
     * assertion.
     */
    private fun View.tap(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
    private fun Activity.input(id: Int) = findViewById<EditText>(id)
    /**
     * Gives null unless the latest dialog is still showing, so a dismissed dialog does not satisfy
     * a later waitUntil.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) }

    /**
     * Guest 5 carries one field of each type. An invalid save must be refused without any PUT;
     * then valid changes must reach the server and the result intent.
     */
    @Test
    fun editGuest() {
        // The plain fields hold value ids 11 to 14. The boolean stores "true" under value id 0 and
        // is expected to appear as Oui checked.
        val fields = listOf(
            field(1, "Société", "text", value(11, "Acme")), field(2, "Places", "number", value(12, "2")),
            field(3, "Email pro", "email", value(13, "pro@acme.example")), field(4, "Portable", "phone", value(14, "0601020304")),
            field(5, "Options", "checkbox", value(51, "Vin"), options(51 to "Vin", 52 to "Eau")),
            field(6, "Repas", "select", value(61, "Viande"), options(61 to "Viande", 62 to "Poisson")),
            field(7, "Parking", "boolean", value(0, "true")))
        // The extra text is spliced inside the guest object, which is why it starts with a comma.
        startServer(seed(guests = listOf(guest(5, "Léa", "Martin", extra = ""","fields":[${fields.joinToString(",")}]"""))))
        signIn()
        // The screen's copy of Places is older than the server's: left untouched, it must not be sent.
        val extra = Gson().fromJson(server.guest(5).toString().replace("\"2\"", "\"3\""), Guest::class.java)
        // The screen edits the altered copy, so it shows Places as 3 while the server still holds
        // 2.
        val activity = launch<GuestEditActivity>(Intent(app, GuestEditActivity::class.java).putExtra("guest", extra)).get()
        val container = activity.findViewById<LinearLayout>(R.id.fieldsContainer)
        // The list follows the order of the ids mapped here, not the order on screen.
        assertEquals(listOf("Martin", "Léa", "léa@mail.example"),
            listOf(R.id.guestLastnameInputText, R.id.guestFirstnameInputText, R.id.guestEmailInputText).map { activity.input(it).text.toString() })
        // Plain fields show only their value, with Places as 3 from the intent. Checkbox, select
        // and boolean fields show their label and then each option, the boolean's being Oui and
        // Non.
        assertEquals(listOf("Acme", "3", "pro@acme.example", "0601020304", "Options", "Vin", "Eau", "Repas", "Viande", "Poisson", "Parking", "Oui", "Non"), texts(container))
        // Only the stored choices start checked: Vin, Viande, and Oui for Parking's true.
        assertEquals(listOf("Vin", "Viande", "Oui"), checked(container))

        // A blank last name and an incomplete email must each get their own error.
        activity.input(R.id.guestLastnameInputText).setText(" ")
        activity.input(R.id.guestEmailInputText).setText("lea@")
        shadowOf(activity).clickMenuItem(R.id.action_save)
        waitUntil("invalid form dialog") { dialogText() != null }
        assertEquals("Formulaire invalide", dialogText()!![0])
        assertEquals("Ce champ est obligatoire", activity.input(R.id.guestLastnameInputText).error)
        assertEquals("Adresse email invalide", activity.input(R.id.guestEmailInputText).error)
        // Validation must stop the save before any request is sent.
        assertTrue(server.requests.none { it.startsWith("PUT") })
        // Dismissed so that this dialog is no longer showing during the valid save.
        ShadowDialog.getLatestDialog().dismiss()

        activity.input(R.id.guestLastnameInputText).setText("Martin-Roux")
        activity.input(R.id.guestEmailInputText).setText("lea@mail.example")
        // Child 0 of the container is Société, the first dynamic field.
        container.getChildAt(0).findViewById<EditText>(R.id.dynamicFieldInput).setText("Globex")
        // Tapping Eau adds it to the checkbox while Vin stays ticked.
        container.tap("Eau")
        // Poisson replaces Viande in the select.
        container.tap("Poisson")
        shadowOf(activity).clickMenuItem(R.id.action_save)
        // The screen finishes only once the server has answered the save.
        waitUntil("saved") { activity.isFinishing }

        assertEquals("Martin-Roux", server.guest(5)["lastname"].asString)
        // Places is still 12:2 because the untouched field is not sent, so the screen's stale 3
        // never overwrites it. Options lists both ticked options in option order, and Repas takes
        // the new option id 62.
        assertEquals("Société=11:Globex, Places=12:2, Email pro=13:pro@acme.example, Portable=14:0601020304, " +
            "Options=51:Vin+52:Eau, Repas=62:Poisson, Parking=0:true", stored(5))
        // On success the edit screen returns 55, not RESULT_OK.
        assertEquals(55, shadowOf(activity).resultCode)
        // The returned guest must already carry the saved values, not those passed in.
        val saved = shadowOf(activity).resultIntent.getParcelableExtra<Guest>("guest")!!
        assertEquals("Martin-Roux", saved.lastname)
        assertEquals("Globex", saved.fields.first { it.name == "Société" }.mobileValue[0].value)
    }

    /**
     * Two invitation groups are offered. A duplicate email must be refused by the server and a
     * fresh one accepted; the created guest is then checked on both sides.
     */
    @Test
    fun addGuest() {
        // Prénom, Nom and Email repeat the static inputs, which is why only two dynamic fields are
        // expected below.
        val formFields = listOf(field(1, "Prénom", "text", null), field(2, "Nom", "text", null), field(3, "Email", "email", null),
            field(4, "Société", "text", null), field(5, "Repas", "select", null, options(61 to "Viande", 62 to "Poisson")))
        startServer(seed(formFields = formFields.joinToString(",")))
        signIn()
        // Each form id is the invitation id plus 100: Amis uses form 300 and Presse uses 301.
        val invitations = listOf(200 to "Amis", 201 to "Presse").mapTo(ArrayList()) { (id, name) ->
            Gson().fromJson("""{"id":$id,"name":"$name","event_id":100,"form_id":${id + 100}}""", Invitation::class.java)
        }
        val intent = Intent(app, GuestAddActivity::class.java).putExtra("event_id", 100).putParcelableArrayListExtra("available_invitations", invitations)
        val activity = launch<GuestAddActivity>(intent).get()
        val switch = activity.findViewById<Switch>(R.id.directValidateGuestSwitch)
        val dynamic = activity.findViewById<LinearLayout>(R.id.dynamicFieldsLayout)
        // The direct-validation switch stays unclickable until the forms have arrived.
        assertFalse(switch.isClickable)
        // One /forms/ request is expected per invitation, so two in all.
        waitUntil("both forms fetched") { server.requests.count { "/forms/" in it } == 2 }

        // Typed again until the form is in, as a user picks the group again.
        waitUntil("Amis form fields") { activity.input(R.id.guestInvitationGroupInputText).setText("Amis"); dynamic.childCount > 0 }
        assertTrue(switch.isClickable)
        // The dynamic fields stay hidden until the switch is turned on.
        assertEquals(View.GONE, dynamic.visibility)
        switch.performClick()
        assertEquals(View.VISIBLE, dynamic.visibility)
        assertEquals(2, dynamic.childCount)
        // Société is drawn as a TextInputLayout whose hint is the field name. Repas is drawn as a
        // group holding its label and options.
        assertEquals("Société", (dynamic.getChildAt(0) as TextInputLayout).hint)
        assertEquals(listOf("Repas", "Viande", "Poisson"), texts(dynamic.getChildAt(1)))

        activity.input(R.id.guestLastnameInputText).setText("Durand")
        activity.input(R.id.guestFirstnameInputText).setText("Zoé")
        // This email is expected to clash with an existing guest of the event, as the refusal
        // below shows.
        activity.input(R.id.guestEmailInputText).setText("hugo@mail.example")
        dynamic.getChildAt(0).findViewById<EditText>(R.id.dynamicFieldInput).setText("Acme")
        dynamic.tap("Poisson")
        val progress = activity.findViewById<View>(R.id.progressBar)
        // Draining the looper first means the single step below runs only work that follows the
        // validate click. The screen can then be checked while the request is still out.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).clickMenuItem(R.id.action_validate)
        shadowOf(Looper.getMainLooper()).runOneTask()
        // While the request is in flight, the progress bar shows and the static inputs are
        // disabled.
        assertEquals(View.VISIBLE, progress.visibility)
        assertFalse(activity.findViewById<ViewGroup>(R.id.staticFieldsLayout).getChildAt(0).isEnabled)
        // Back is ignored while the request is in flight.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        waitUntil("refusal dialog") { dialogText() != null }
        assertEquals("Un invité avec cet email existe déjà pour cet événement.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        // After the refusal the bar is INVISIBLE, not GONE, and the form stays filled for another
        // try.
        assertEquals(View.INVISIBLE, progress.visibility)
        ShadowDialog.getLatestDialog().dismiss()

        activity.input(R.id.guestEmailInputText).setText("zoe@mail.example")
        shadowOf(activity).clickMenuItem(R.id.action_validate)
        waitUntil("created") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val created = shadowOf(activity).resultIntent.getParcelableExtra<Guest>("guest")!!
        // The id is the next one after the seeded guests. The status is accepted because the
        // switch was turned on, and invitation 200 is Amis, the group picked.
        assertEquals(listOf(3, "Zoé Durand", "accepted", 200), listOf(created.id, created.displayName, created.status, created.invitationId))
        assertEquals("zoe@mail.example", server.guest(3)["email"].asString)
        // Société keeps value id 0, the id a new plain field starts with. Repas stores the chosen
        // option's id 62 with its name.
        assertEquals("Société=0:Acme, Repas=62:Poisson", stored(3))
    }

    /**
     * A save that cannot reach the server shows an error and leaves the screen open.
     */
    @Test
    fun failedSaveIsShownAndKeepsTheForm() {
        startServer(seed())
        signIn()
        // Guest 2 is taken exactly as stored, so nothing but the failure differs from a normal
        // save.
        val guest = Gson().fromJson(server.guest(2), Guest::class.java)
        val activity = launch<GuestEditActivity>(Intent(app, GuestEditActivity::class.java).putExtra("guest", guest)).get()
        // With the server down, the save fails to connect rather than getting an error answer.
        server.shutdown()
        shadowOf(activity).clickMenuItem(R.id.action_save)
        waitUntil("error dialog") { dialogText() != null }
        assertEquals("Modification impossible", dialogText()!![0])
        assertFalse(activity.isFinishing)
    }

    /**
     * Adding a guest while the server is down must show a retry message and hide the progress bar.
     */
    @Test
    fun addGuestWhenTheServerFails() {
        startServer(seed())
        signIn()
        // Presse's form is unknown to the server: its fetch is refused.
        val invitations = listOf(200 to 300, 201 to 999).mapTo(ArrayList()) { (id, form) ->
            Gson().fromJson("""{"id":$id,"name":"G$id","event_id":100,"form_id":$form}""", Invitation::class.java)
        }
        val intent = Intent(app, GuestAddActivity::class.java).putExtra("event_id", 100).putParcelableArrayListExtra("available_invitations", invitations)
        val activity = launch<GuestAddActivity>(intent).get()
        // Both form fetches, including the refused one for form 999, are awaited before typing.
        // This way the refusal is already handled when validate is pressed.
        waitUntil("both forms asked for") { server.requests.count { "/forms/" in it } == 2 }
        listOf(R.id.guestLastnameInputText to "Durand", R.id.guestFirstnameInputText to "Zoé", R.id.guestEmailInputText to "zoe@mail.example",
            R.id.guestInvitationGroupInputText to "G200").forEach { (id, text) -> activity.input(id).setText(text) }
        // Shut down after the forms are fetched, so only the create call fails.
        server.shutdown()
        shadowOf(activity).clickMenuItem(R.id.action_validate)
        waitUntil("error dialog") { dialogText() != null }
        assertEquals("L'invité n'a pas pu être ajouté. Réessayez.", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
    }
}
