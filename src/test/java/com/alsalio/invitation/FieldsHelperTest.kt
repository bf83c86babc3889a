package com.alsalio.invitation

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import com.alsalio.invitation.models.Field
import com.alsalio.invitation.models.FieldValue
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.models.Option
import com.alsalio.invitation.ui.GuestEditActivity
import com.alsalio.invitation.utils.FieldsHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** FieldsHelper's input checks and the guest JSON it sends. */
class FieldsHelperTest : AppTest() {

    private fun field(id: Int, type: String, value: String) = Field(id, "F$id", arrayListOf(FieldValue(id, value)), type)

    @Test
    fun checksShowErrors() {
        startServer(seed())
        signIn()
        val fields = listOf("phone", "text", "text", "email", "text", "phone").mapIndexedTo(ArrayList()) { i, type -> field(i + 1, type, "x") }
        val guest = Guest(1, "Léa", "Martin", "lea@mail.example", fields = fields)
        val activity = launch<GuestEditActivity>(Intent(app, GuestEditActivity::class.java).putExtra("guest", guest)).get()
        val inputs = activity.findViewById<LinearLayout>(R.id.fieldsContainer).let { c ->
            (0 until c.childCount).map { c.getChildAt(it).findViewById<EditText>(R.id.dynamicFieldInput) }
        }
        // Name and e-mail stay valid (job 12 checks those); phone with letters, 129 then 128 characters,
        // a bad optional e-mail, an optional field left blank, a good phone
        listOf("06 ab", "x".repeat(129), "x".repeat(128), "pro@", "", "+33 6 01 02 03 04").zip(inputs).forEach { (text, input) -> input.setText(text) }
        shadowOf(activity).clickMenuItem(R.id.action_save)
        waitUntil("checks") { inputs[0].error != null }
        assertEquals(listOf("Numéro de téléphone invalide", "128 caractères maximum", null, "Adresse email invalide", null, null), inputs.map { it.error?.toString() })
    }

    @Test
    fun guestJson() {
        val helper = FieldsHelper(Robolectric.buildActivity(Activity::class.java).get())
        val fields = arrayListOf(
            field(1, "text", "").apply { nextValue = FieldValue(0, "Acme") },
            field(2, "select", "").apply { nextValue = FieldValue(62, "Poisson") },
            field(3, "checkbox", "").apply { option = arrayListOf(Option(51, "Vin", true), Option(52, "Eau")) },
            field(4, "boolean", "").apply { nextValue = FieldValue(0, "false") })
        val guest = Guest(0, "Zoé", "Durand", "zoe@mail.example", fields = fields)

        val names = """"firstname":"Zoé","lastname":"Durand","email":"zoe@mail.example""""
        assertEquals("{$names}", helper.generateGuestJson(guest).toString())
        assertEquals("""{$names,"with":["fields"]}""", helper.generateGuestJson(guest, false, withFields = true).toString())
        assertEquals("""{$names,"with":["fields"],"accepted":true,"fields":[""" +
            """{"id":1,"editable":"true","type":"text","value":"Acme"},""" +
            """{"id":2,"editable":"true","type":"select","value":{"id":62,"name":"Poisson"}},""" +
            """{"id":3,"editable":"true","type":"checkbox","option":[{"id":51,"name":"Vin","value":true},{"id":52,"name":"Eau","value":false}]},""" +
            """{"id":4,"editable":"true","type":"boolean","value":"false"}]}""",
            helper.generateGuestJson(guest, true, withFields = true).toString())
    }
}
