/*
 * Shows an editable form for a guest passed in through the intent and saves the edits with a PUT
 * request. onCreate reads the "guest" extra and fills the name and email inputs. When the guest
 * has custom fields, it also adds one generated view per field. Selecting a menu item rebuilds a
 * guest from the form through FieldsHelper and sends it with saveGuestData. On success it returns
 * the guest parsed from the server reply and finishes; a failed check or save shows an error
 * dialog and keeps the screen open.
 */
package com.alsalio.invitation.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.utils.FieldsHelper
import com.alsalio.invitation.utils.Utils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class GuestEditActivity : BaseActivity() {

    /**
     * Set in onCreate when the guest has no custom fields, so that only the three fixed inputs are
     * shown.
     */
    private var onlyStaticFields: Boolean = false
    private lateinit var fieldsHelper: FieldsHelper
    /**
     * Assigned only when the intent carries a guest; displayFields and saveGuestData rely on
     * onCreate having set it.
     */
    private lateinit var guest: Guest

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BaseActivity has logged out and finished when the credential is missing
        if (isFinishing) return
        setContentView(R.layout.activity_guest_edit)

        val toolbar: Toolbar = findViewById(com.alsalio.lib.core.R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.navigationIcon?.setTint(ContextCompat.getColor(this, R.color.white))
        // super.onBackPressed closes the screen without setting a result, so the caller receives
        // none of the edits.
        toolbar.setNavigationOnClickListener { super.onBackPressed() }

        fieldsHelper = FieldsHelper(this)

        // Without a "guest" extra the screen closes at once and guest stays unset.
        intent.getParcelableExtra<Guest>("guest")?.let { receivedGuest ->
            guest = receivedGuest
            // isNullOrEmpty treats a missing list and an empty list the same way.
            if (guest.fields.isNullOrEmpty()) onlyStaticFields = true
            displayFields(onlyStaticFields)
        } ?: onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Whichever item is selected, this starts the save; it runs on Main so the dialogs and
        // finish can touch the UI, while saveGuestData moves the request to IO.
        GlobalScope.launch(Dispatchers.Main) {
            // Build edited guest from form fields
            val (editedGuest, isValid) = fieldsHelper.createGuestBasedOnFieldsValues(guest)
            if (isValid) {
                saveGuestData(editedGuest)?.let {
                    val result = Intent()
                    result.putExtra("guest", it)
                    // The caller sees a successful edit as result code 55, with the saved guest
                    // under "guest".
                    setResult(55, result)
                    finish()
                } ?: Utils.showErrorDialog(
                    this@GuestEditActivity,
                    getString(R.string.unable_to_edit_guest_title),
                    getString(R.string.unable_to_edit_guest_description)
                )
            } else {
                Utils.showErrorDialog(
                    this@GuestEditActivity,
                    getString(R.string.invalid_form_title),
                    getString(R.string.invalid_form_description)
                )
            }
        }
        // The coroutine runs on its own, so this returns before the save has finished.
        return super.onOptionsItemSelected(item)
    }

    private fun displayFields(onlyStaticFields: Boolean) {
        findViewById<TextInputEditText>(R.id.guestLastnameInputText).text =
            Editable.Factory.getInstance().newEditable(guest.lastname)
        findViewById<TextInputEditText>(R.id.guestFirstnameInputText).text =
            Editable.Factory.getInstance().newEditable(guest.firstname)
        findViewById<TextInputEditText>(R.id.guestEmailInputText).text =
            Editable.Factory.getInstance().newEditable(guest.email)

        // The parameter hides the field of the same name; onCreate passes that field's value.
        if (!onlyStaticFields) {
            for (field in guest.fields) {
                // A field for which generateFormView returns null gets no view.
                fieldsHelper.generateFormView(field)?.let { formView ->
                    findViewById<LinearLayout>(R.id.fieldsContainer).addView(formView)
                }
            }
        }
    }

    private suspend fun saveGuestData(editedGuest: Guest): Guest? {
        // Starts as the unchanged guest, so a response without a body makes the method return it
        // as if it had been saved.
        var resultGuest: Guest? = guest

        try {
            val JSON = "application/json; charset=utf-8".toMediaType()

            // Create json object
            val jsonObject = fieldsHelper.generateGuestJson(editedGuest, true)

            withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url("https://invitation.example/api/1/guests/${editedGuest.id}?with[]=fields")
                    .header("Authorization", "Bearer ${credential.accessToken}")
                    .header("account-id", credential.chosenAccountId.toString())
                    .put(jsonObject.toString().toRequestBody(JSON))
                    .build()

                val response = okHttpClient.newCall(request).execute()
                response.body?.use { responseBody ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    // The saved guest is read from the "data" member; a body that is not a JSON
                    // object throws and ends in the catch.
                    val result = JsonParser.parseString(responseBody.string()).asJsonObject
                    val guestData: JsonElement = result.get("data")
                    resultGuest = gson.fromJson(guestData, Guest::class.java)
                }
            }

            return resultGuest
        } catch (e: Exception) {
            Log.e("Guest Edit Activity", "an error occured during guest save process")
            e.printStackTrace()
        }

        // This is reached only after a failure, and null makes the caller show the error.
        return null
    }
}
