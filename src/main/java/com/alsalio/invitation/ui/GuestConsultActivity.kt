/*
 * Shows one guest's details and lets the user change that guest's entry status through the remote
 * guests API. onCreate draws the Guest passed in the launching intent at once, then runs
 * GetGuestDataTask to fetch the full record and redraw it; swipe-to-refresh repeats that fetch.
 * The toggle button, the menu actions and the edit screen send requests whose returned guest also
 * goes through refreshData. refreshData keeps the shared `guest` field current, and onBackPressed
 * hands that field back to the caller.
 */
package com.alsalio.invitation.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.alsalio.invitation.R
import com.alsalio.invitation.adapters.FieldsListAdapter
import com.alsalio.invitation.adapters.GuestsListAdapter
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.networking.HttpClient
import com.alsalio.invitation.utils.Utils
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_guest_consult.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

@Suppress("DEPRECATION")
class GuestConsultActivity : BaseActivity() {

    /**
     * ticketStatus value for a guest whose entry was validated; refreshData checks against it to
     * pick between the status label and the scan time.
     */
    private val scannedStatus = "scanned"
    /**
     * Created at the end of onCreate; OkHttp enqueue callbacks run off the main thread, so
     * changeScanStatus posts its UI work through this handler.
     */
    private lateinit var handler: Handler
    private lateinit var guest: Guest
    /**
     * Replaced on every fetch, because an AsyncTask instance can execute only once.
     */
    private lateinit var getGuestDataTask: GetGuestDataTask
    private lateinit var companionsAdapter: GuestsListAdapter

    companion object {
        /**
         * Both the id and the list position of the synthetic email field: refreshData inserts it
         * at index 0, and editGuest removes index 0 when its name is "Email" and its id matches.
         */
        const val EMAIL_FIELD_ID = 0
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BaseActivity has logged out and finished when the credential is missing
        if (isFinishing) return

        setContentView(R.layout.activity_guest_consult)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setDisplayShowHomeEnabled(false);
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val guestExtra = intent.getParcelableExtra<Guest>("guest")
        if (guestExtra != null){
            guest = guestExtra
        } else {
            onBackPressed()
        }

        // Draws the passed-in data right away, so the screen is filled while the full record
        // loads.
        refreshData(guest)

        toggleScanButton.setOnClickListener { toggleGuestStatus() }

        // Closes HttpClient's open connections and builds it again from this activity's credential
        // and account manager before the first request.
        HttpClient.closeConnections()
        HttpClient.build(credential, accountManager)

        // Passes false because getGuestDataTask is still uninitialized here, and reading a
        // lateinit property to cancel it would throw.
        executeGuestTask(false, guest.id)

        guestDataSwipeRefresh?.setOnRefreshListener { executeGuestTask(true, guest.id) }

        handler = Handler(Looper.getMainLooper())
    }

    /**
     * Always returns RESULT_OK with the latest guest, so the caller receives any status change or
     * edit made on this screen.
     */
    override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putExtra("guest", guest)
        setResult(Activity.RESULT_OK, returnIntent)
        super.onBackPressed()
    }

    private fun executeGuestTask(isSwipe: Boolean, guestId: Int) {
        // cancel(false) does not interrupt a request already running, but AsyncTask then skips
        // that task's onPostExecute, so only the newest task redraws.
        if (isSwipe) getGuestDataTask.cancel(false)
        getGuestDataTask = GetGuestDataTask(this@GuestConsultActivity, guestId = guestId)
        // THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of on AsyncTask's default
        // serial executor.
        getGuestDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Redraws every view from guestData and makes it the current guest; it must run on the main
     * thread. Responses from the status endpoints may lack fields, so the list already loaded is
     * kept in that case.
     */
    fun refreshData(guestData: Guest) {
        if (guestData.fields.isNullOrEmpty()) guestData.fields = guest.fields
        guest = guestData
        toolbar?.title = guest.displayName
        guestName?.text = guest.displayName
        guestProfilePicture.setText(Utils.getNameInitials(guest.displayName))
        // Cleared first, so a guest without an invitation does not keep the previous guest's group
        // name.
        guestGroup?.text = ""
        guest.invitation?.let { guestGroup?.text = it.name }

        // Not scanned: colored status label, with a positive "validate entry" button for accepted
        // guests or "subscribe" with the accept icon otherwise. Scanned: "scanned at HH:mm" and a
        // negative "abort entry" button; scannedAt must then be non-null or the !! throws.
        if (guest.ticketStatus != scannedStatus) {
            val statusTextColor = ContextCompat.getColorStateList(this, Utils.getColorFromStatus(guest.status))
            guestStatus?.text = getString(Utils.getProperNameFromStatus(guest.status))
            guestStatus?.setTextColor(statusTextColor)

            if (guest.status == "accepted") {
                changeButtonStyle(toggleScanButton, false, getString(R.string.validate_entry))
            } else {
                changeButtonStyle(toggleScanButton, false, getString(R.string.subscribe), R.drawable.ic_accept)
            }

        } else {
            val guestTicketScannedAt = Utils.formatDateFromMsTimestamp(guest.scannedAt!!, "HH:mm")
            val statusTextColor = ContextCompat.getColorStateList(this, R.color.primaryColor)
            guestStatus?.text = getString(R.string.scanned_at_x, guestTicketScannedAt)
            guestStatus?.setTextColor(statusTextColor)
            changeButtonStyle(toggleScanButton, true, getString(R.string.abort_entry))
        }

        companionsRecyclerView?.isNestedScrollingEnabled = false

        // A count of 0 only changes the title and leaves the section's visibility as it was.
        // companionFrom is handled afterwards, so when both are present its title and adapter win.
        guestData.accompanying?.let {
            if (it.count > 0) {
                companionsStatusTitle?.text = getString(R.string.companions)
                companionsSection.visibility = View.VISIBLE
                companionsSeparator.visibility = View.VISIBLE
                companionsAdapter = GuestsListAdapter(it.data, this, null, this)
                companionsRecyclerView?.layoutManager = LinearLayoutManager(this)
                companionsRecyclerView?.adapter = companionsAdapter
            } else {
                companionsStatusTitle?.text = getString(R.string.no_guest_scanned)
            }
        }

        guestData.companionFrom?.let {
            val companionFrom = ArrayList<Guest>()
            // The single inviting guest is wrapped in a one-item list so the same list adapter can
            // show it.
            companionFrom.add(it)
            companionsStatusTitle?.text = getString(R.string.invited_from)
            companionsSection.visibility = View.VISIBLE
            companionsSeparator.visibility = View.VISIBLE
            companionsAdapter = GuestsListAdapter(companionFrom, this, null, this)
            companionsRecyclerView?.layoutManager = LinearLayoutManager(this)
            companionsRecyclerView?.adapter = companionsAdapter
        }

        guestData.fields?.let { fieldList ->
            if (fieldList.size > 0) {
                fieldsRecyclerView?.isNestedScrollingEnabled = false
                val fieldAdapter = FieldsListAdapter(fieldList, this)

                // Show the guest's email as a first, synthetic field unless it is already listed
                guestData.email?.let {
                    // find returns null when no such entry exists, and contains(null) is then
                    // false, so the field is inserted. Example: fields [A, B] with an email give
                    // [Email, A, B]; if the list already holds that Email entry, nothing is added.
                    val fakeField = fieldAdapter.fieldsList.find { it.name == "Email" && it.id == EMAIL_FIELD_ID }
                    if (!fieldAdapter.fieldsList.contains(fakeField))
                        fieldAdapter.fieldsList.add(EMAIL_FIELD_ID, Utils.generateFakeField(EMAIL_FIELD_ID, getString(R.string.email), "email", guestData.email!!))
                }

                fieldsRecyclerView?.layoutManager = LinearLayoutManager(this)
                fieldsRecyclerView?.adapter = fieldAdapter
            }
        }

    }

    /**
     * An explicit iconResource wins; otherwise negative mode uses the close icon and positive mode
     * uses the done icon. The first, second and third values of the chosen button set go to text
     * color, background color and icon tint.
     */
    private fun changeButtonStyle(targetButton: MaterialButton, negativeMode: Boolean, buttonText: String, iconResource: Int? = null) {
        targetButton.text = buttonText
        val icon = if (iconResource == null && negativeMode) R.drawable.ic_close else if (iconResource == null && !negativeMode) R.drawable.ic_done else iconResource!!
        if (negativeMode) {
            targetButton.setIconResource(icon)
            targetButton.setTextColor(negativeButtonSet.first)
            targetButton.setBackgroundColor(negativeButtonSet.second)
            targetButton.setIconTintResource(negativeButtonSet.third)
        } else {
            targetButton.setIconResource(icon)
            targetButton.setTextColor(positiveButtonSet.first)
            targetButton.setBackgroundColor(positiveButtonSet.second)
            targetButton.setIconTintResource(positiveButtonSet.third)
        }
    }

    /**
     * Checks run in order: accepted and not scanned sends "scan"; waiting or refused sends
     * "accept"; scanned sends "unscan". A scanned guest still marked waiting therefore gets
     * "accept", and any other combination sends nothing.
     */
    private fun toggleGuestStatus() {
        if (guest.status == "accepted" && guest.ticketStatus != "scanned") {
            changeScanStatus("scan")

        } else if (guest.status == "waiting" || guest.status == "refused") {
            changeScanStatus("accept")

        } else if (guest.ticketStatus == "scanned") {
            changeScanStatus("unscan")
        }
    }

    /**
     * The action becomes the last path segment; for guest 42 and "scan" this is a PUT to
     * .../guests/42/scan with an empty JSON body. The guest under "data" in the reply is redrawn
     * on the main thread.
     */
    private fun changeScanStatus(status: String) {
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()

        val request = Request.Builder()
                .url("https://invitation.alsalio.com/api/1/guests/${guest.id}/$status")
                .header("Authorization", "Bearer ${credential.accessToken}")
                .header("account-id", credential.chosenAccountId.toString())
                .put("".toRequestBody(mediaType)).build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                handler.post { displayMessage(getString(R.string.an_error_occured)) }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                // A non-2xx status closes the response and goes through onFailure, so every error
                // shows the same message.
                if (!response.isSuccessful) {
                    response.close()
                    return onFailure(call, IOException("Unexpected code $response"))
                }

                // Expects a JSON object with the guest under "data"; any other shape throws inside
                // the callback.
                val parser = JsonParser()
                val jsonData = parser.parse(responseBody?.string())
                val jsonTree = jsonData.asJsonObject
                val guestData = jsonTree.get("data")
                val newGuest = gson.fromJson(guestData, Guest::class.java)
                handler.post { refreshData(newGuest) }
            }
        })
    }

    /**
     * The menu is built from the guest known at that moment; refused guests do not get the refuse
     * action.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.consult_guest_menu, menu)
        if (guest.status == "refused") {
            menu.findItem(R.id.action_refuse_guest).isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit_guest -> editGuest()
            R.id.action_refuse_guest -> changeScanStatus("refuse")
            // resendEmailOwner is a suspend function, so it is launched in a coroutine on Main and
            // switches to IO itself.
            R.id.action_resend_ticket_email -> GlobalScope.launch(Dispatchers.Main) {
                resendEmailOwner()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts a new instance of this screen for the companion and finishes the current one.
     */
    fun openCompanion(view: View, companion: Guest) {
        val intent = Intent(view.context, GuestConsultActivity::class.java)
        intent.putExtra("guest", companion)
        startActivity(intent)
        finish()
    }

    /**
     * actionType is used as the URI scheme: "smsto" opens an SMS composer and any other value
     * opens the dialer, e.g. ("0612", "tel") gives "tel:0612". A blank number or type shows the
     * error toast.
     */
    fun openPhone(phoneNumber: String?, actionType: String) {
        if (!phoneNumber.isNullOrBlank() && actionType.isNotBlank()) {
            val uri = Uri.parse("$actionType:$phoneNumber")
            val intent = if (actionType == "smsto") Intent(Intent.ACTION_SENDTO) else Intent(Intent.ACTION_DIAL)
            intent.data = uri
            startActivity(intent)
        } else {
            displayMessage(getString(R.string.an_error_occured))
        }
    }

    /**
     * With the empty default the URI is "mailto:", which opens a mail composer with no recipient.
     */
    fun openEmail(emailAddress: String = "") {
        val uri = Uri.parse("mailto:$emailAddress")
        startActivity(Intent(Intent.ACTION_SENDTO, uri))
    }

    fun displayMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The request runs on IO and the result message is shown on Main. An IOException from execute
     * is caught outside withContext, so its toast also runs on the main thread.
     */
    private suspend fun resendEmailOwner() {
        try {
            withContext(Dispatchers.IO) {
                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val request = Request.Builder()
                    .url("https://invitation.alsalio.com/api/1/guests/${guest.id}/send_ticket")
                    .header("Authorization", "Bearer ${credential.accessToken}")
                    .header("account-id", credential.chosenAccountId.toString())
                    .post("".toRequestBody(mediaType)).build()

                val response = okHttpClient.newCall(request).execute()
                // Only the status code is read afterwards, so the body is closed at once.
                response.close()
                withContext(Dispatchers.Main) {
                    if (!response.isSuccessful) {
                        displayMessage(getString(R.string.an_error_occured))
                    } else {
                        displayMessage(getString(R.string.successful_resend_ticket_email))
                    }
                }
            }
        } catch (e: IOException) {
            displayMessage(getString(R.string.an_error_occured))
            e.printStackTrace()
        }
    }

    /**
     * Opens the edit screen for a result; the synthetic email field is not a real field of the
     * guest.
     */
    private fun editGuest() {
        val intent = Intent(this, GuestEditActivity::class.java)

        // Drop the synthetic email field before editing
        if (!guest.fields.isNullOrEmpty() && guest.fields[0].name == "Email" && guest.fields[0].id == EMAIL_FIELD_ID)
            guest.fields.remove(guest.fields[0])

        intent.putExtra("guest", guest)
        startActivityForResult(intent, EventConsultActivity.EDIT_GUEST_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 55 for the edit request is handled. When the edit screen returns no
        // guest, the record is fetched again from the server instead.
        if (requestCode == EventConsultActivity.EDIT_GUEST_REQUEST && resultCode == 55) {
            val guest = data?.getParcelableExtra<Guest>("guest")
            if (guest != null) {
                refreshData(guest)
            } else {
                executeGuestTask(true, this.guest.id)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("StaticFieldLeak")
    class GetGuestDataTask(activity: GuestConsultActivity, private var guestId: Int) : AsyncTask<Void, Void, Guest>() {
        private var activityReference: WeakReference<GuestConsultActivity> = WeakReference(activity)
        private var credential: Credential? = null
        /**
         * Read in the constructor, so the activity must still exist when the task is created.
         */
        private val gson = activityReference.get()!!.gson

        override fun onPreExecute() {
            // Runs on the main thread before the request: it shows the refresh spinner and copies
            // the credential used for the headers.
            activityReference.get()!!.guestDataSwipeRefresh.isRefreshing = true
            credential = activityReference.get()?.credential
            super.onPreExecute()
        }

        @Throws(IOException::class)
        private fun getGuestData(okHttpClient: OkHttpClient, gson: Gson): Guest {
            // The with[] parameters ask the server to include the invitation, fields,
            // companion_from and accompanying records that refreshData displays.
            val request = Request.Builder()
                    .url("https://invitation.alsalio.com/api/1/guests/${guestId}?with[]=invitation&with[]=fields&with[]=companion_from&with[]=accompanying")
                    .header("Authorization", "Bearer ${credential?.accessToken}")
                    .header("account-id", "${credential?.chosenAccountId}")
                    .get().build()

            val response = okHttpClient.newCall(request).execute()
            // use closes the body on every path. An error status throws here, and doInBackground
            // catches it.
            response.body!!.use { responseBody ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")
                val jsonData = JsonParser.parseString(responseBody.string())
                val jsonTree = jsonData.asJsonObject
                val guestData = jsonTree.get("data")
                return gson.fromJson(guestData, Guest::class.java)
            }
        }

        /**
         * Any exception becomes null, which onPostExecute reports as an error toast.
         */
        override fun doInBackground(vararg params: Void?): Guest? {
            return try {
                getGuestData(okHttpClient = activityReference.get()!!.okHttpClient, gson = gson)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun onPostExecute(result: Guest?) {
            val activity = activityReference.get() ?: return

            if (result != null)
                activity.refreshData(result)
            else activity.displayMessage(activity.getString(R.string.an_error_occured))

            // The spinner is stopped whether or not the fetch succeeded.
            activity.guestDataSwipeRefresh.isRefreshing = false
            super.onPostExecute(result)
        }
    }
}
