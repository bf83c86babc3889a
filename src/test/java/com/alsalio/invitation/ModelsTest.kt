/*
 * Checks that the guest and form models lose nothing on their two trips: decoding with Gson and
 * encoding again must rebuild the same JSON tree, and writing to a parcel and reading back must
 * give an equal object. The fixture fills every key, nested relations included. A field that is
 * dropped, renamed or read back under another type in either direction therefore fails a
 * comparison.
 */
package com.alsalio.invitation

import android.os.Parcel
import android.os.Parcelable
import com.alsalio.invitation.models.FieldValue
import com.alsalio.invitation.models.Form
import com.alsalio.invitation.models.Guest
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest : AppTest() {

    /** A guest as the server sends it with every relation, every key set. */
    private val json = """{"id":1,"firstname":"Léa","lastname":"Martin","email":"l@m.fr","display_name":"Léa Martin",
"barcode":"B1","hardware":"P","companions_allowed":2,"status":"accepted","ticket_status":"scanned",
"invitation_sent_count":3,"confirmation_sent_count":4,"modifications_count":5,"feedback":"M",
"fields":[{"id":5,"name":"Repas","mobile_value":[{"id":51,"value":"Vég"}],"type":"checkbox","error":"",
"option":[{"id":52,"name":"Vég","value":true},{"id":53,"name":"SG","value":false}],
"position":1,"form_id":300,"required":true,"visible":false,"editable":true,"created_at":10,"updated_at":11,"deleted_at":12},
{"id":6,"name":"Note","mobile_value":[],"type":"text","position":2,"form_id":300,"required":false},{"id":7,"mobile_value":[],"option":[]}],
"invitation_id":200,"invitation":{"id":200,"name":"Amis","subject_invitation":"V","subject_confirmation":"M",
"sender_name":"A","sender_mail":"a@m.fr","text_invitation":"B","text_confirmation":"AB",
"status":"sent","event_id":100,"form_id":300,"end_subscription_at":20,"send_at":21,"created_at":22,"updated_at":23},
"accompanying_id":9,"companion_from":{"id":9,"firstname":"Hugo","lastname":"Bernard","display_name":"Hugo Bernard","status":"waiting","fields":[]},
"group":{"id":7,"name":"VIP"},"contact":{"id":8,"email":"c@m.fr"},
"token_print":"tp","token_form":"tf","url_print":"u1","url_form":"u2",
"sent_at":31,"answered_at":32,"scanned_at":1700000000003,"downloaded_at":34,
"created_at":35,"updated_at":36,"deleted_at":37,
"accompanying":{"count":1,"data":[{"id":4,"firstname":"Tom","lastname":"Petit","display_name":"Tom Petit","status":"accepted","fields":[]}]}}"""

    /** Through a parcel as Android carries extras; reads must take exactly what was written. */
    private fun <T : Parcelable> roundTrip(value: T): T {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(value, 0)
        // A sentinel after the model. Reading 42 back proves the model's read used exactly the
        // bytes its write produced; a read that stops short or runs over would land on the wrong
        // int.
        parcel.writeInt(42)
        parcel.setDataPosition(0)
        // The test class loader is passed so the parcel can resolve the model class by name; the
        // !! fails the test if the read yields null.
        val back = parcel.readParcelable<T>(javaClass.classLoader)!!
        assertEquals(42, parcel.readInt())
        parcel.recycle()
        return back
    }

    @Test
    fun modelsKeepEveryValueThroughGsonAndParcels() {
        val gson = Gson()
        val guest = gson.fromJson(json, Guest::class.java)
        // Parsed trees are compared rather than strings, so key order and whitespace don't matter,
        // while a missing, extra or differently typed value still differs.
        assertEquals(JsonParser.parseString(json), gson.toJsonTree(guest))

        // Set only after the JSON comparison, so the parcel trip also covers a value the fixture
        // leaves unset.
        guest.fields[0].nextValue = FieldValue(52, "Vég")
        assertEquals(guest, roundTrip(guest))
        // Nulls and empty lists stay apart.
        for (model in listOf(Guest(2), Form(300, "Amis", "Bienvenue", guest.fields, 1, 2, 3), Form(301, null, null, arrayListOf()),
                Form(null, "Presse", null, null, null, null, null)))
            // Each model is compared by equals after its own round trip. Guest(2) sets only an id
            // and the last Form only a name, so nearly empty models are covered as well as the
            // full guest.
            assertEquals(model, roundTrip(model))
    }
}
