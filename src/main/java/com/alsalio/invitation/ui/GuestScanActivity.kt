/*
 * Runs a camera ticket scanner for one event: it checks each decoded code locally, asks the server
 * to register the guest's entry, and shows a coloured result banner with a beep. ScanView hands
 * decoded text to scanResult. That method throttles repeat reads, splits the text and checks the
 * checksum, ticket type and event. It then calls scanGuest, whose OkHttp callback parses the JSON
 * reply and returns to the UI thread to call displayMessage. The eventId taken from the intent is
 * shared by the local event check and the request body. lastScanTime carries the throttle across
 * scans.
 */
package com.alsalio.invitation.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.JsonParser
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.models.enums.DecoderResult
import com.alsalio.invitation.ui.components.ScanView
import com.alsalio.invitation.utils.Utils
import com.alsalio.lib.core.models.ApiError
import java.io.IOException
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class GuestScanActivity : BaseActivity(), ScanView.ScanCallback {

    /**
     * Read from the "event_id" extra in onCreate, where 0 stands for a missing extra; it is
     * compared with the event number on each ticket and sent to the server.
     */
    private var eventId: Int? = 0
    /**
     * Epoch milliseconds of the last scan that passed the throttle; starting at 0 lets the first
     * scan through.
     */
    private var lastScanTime: Long = 0

    private lateinit var scanView: ScanView
    private lateinit var layoutLoading: LinearLayout
    private lateinit var progressBarLoading: ProgressBar
    private lateinit var textLoading: TextView
    private lateinit var layoutScan: RelativeLayout
    private lateinit var flashImageButton: ImageButton
    private lateinit var resultedScanGuestMessage: LinearLayout
    private lateinit var resultedScanGuestIcon: ImageView
    private lateinit var resultScanGuestTitle: TextView
    private lateinit var resultScanGuestDescription: TextView
    private lateinit var resultScanGuestLinkButton: TextView
    /**
     * Stays true for the life of this activity instance, so the permission dialog is requested at
     * most once per screen.
     */
    private var cameraPermissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BaseActivity has logged out and finished when the credential is missing
        if (isFinishing) return
        setContentView(R.layout.activity_guest_scan)

        val toolbar: Toolbar = findViewById(com.alsalio.lib.core.R.id.toolbar)
        setSupportActionBar(toolbar)

        // getIntExtra returns the default 0 when the caller did not supply an id, which the next
        // check treats as an error.
        eventId = intent.getIntExtra("event_id", 0)

        if (eventId == 0) {
            Toast.makeText(this, getString(R.string.an_error_occured_reconnect), Toast.LENGTH_LONG).show()
            onBackPressed()
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        // Calls the superclass back handling directly from the toolbar's navigation icon.
        toolbar.setNavigationOnClickListener {
            super.onBackPressed()
        }

        scanView = findViewById(R.id.scan_view)
        layoutLoading = findViewById(R.id.layout_loading)
        progressBarLoading = findViewById(R.id.progress_bar_loading)
        textLoading = findViewById(R.id.text_loading)
        layoutScan = findViewById(R.id.layout_scan)
        flashImageButton = findViewById(R.id.flash_image_button)
        resultedScanGuestMessage = findViewById(R.id.resulted_scan_guest)
        resultedScanGuestIcon = findViewById(R.id.resulted_scan_guest_icon)
        resultScanGuestTitle = findViewById(R.id.resulted_scan_guest_title)
        resultScanGuestDescription = findViewById(R.id.resulted_scan_guest_description)
        resultScanGuestLinkButton = findViewById(R.id.resulted_scan_guest_link_button)



        val data = ArrayList<String>()
        data.add(getString(R.string.downloading))
        data.add(getString(R.string.saving))
        data.add(getString(R.string.finalisation))

        // Registers this activity so ScanView delivers decoded text to scanResult.
        scanView.setScanCallback(this)

        flashImageButton.setOnClickListener {
            // The icon is chosen from flashMode as read before flashOnButton() is called.
            if (scanView.flashMode) {
                flashImageButton.setImageResource(R.drawable.ic_flash_on)
            } else {
                flashImageButton.setImageResource(R.drawable.ic_flash_off)
            }
            scanView.flashOnButton()
        }
    }


    override fun onResume() {
        super.onResume()
        // This runs on every resume, and the scanner view is only made visible on a pass where the
        // camera permission is already granted.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked once per screen, so a refusal doesn't bring the same question back on resume.
            if (!cameraPermissionRequested) ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.CAMERA), SCAN_REQUEST)
            cameraPermissionRequested = true
        }else{
            scanView.visibility = View.VISIBLE
        }
    }

    /**
     * The decoding callback may run off the main thread, so all work, including reading and
     * writing lastScanTime, is posted to the UI thread.
     */
    override fun scanResult(result: String) {
        runOnUiThread {
            try {
                val currentTime = Date().time
                // Scans less than MIN_SCAN_INTERVAL (1500 ms) after the last accepted one are dropped
                // silently. lastScanTime is set before parsing, so an invalid ticket also starts a
                // new quiet period.
                if (currentTime - lastScanTime > MIN_SCAN_INTERVAL) {
                    lastScanTime = currentTime
                    // Expected layout is data^type^event; for "AB1234^102^57" this gives data
                    // "AB1234", type 102 and event 57. Fewer than three parts or non-numeric type
                    // or event throws, and the catch below reports it as an invalid ticket.
                    val splittedResult: List<String> = result.split("^")
                    val data: String = splittedResult[0]
                    val ticketType: Int = splittedResult[1].toInt()
                    val eventNumber: Int = splittedResult[2].toInt()

                    if (Utils.isTicketChecksumValid(data)) {
                        // Only tickets whose type field is 102 go on to the server; any other type
                        // is shown as not valid.
                        if (ticketType == 102) {

                            // Tickets for a different event are refused locally with no network
                            // call.
                            if (eventId != null && eventNumber == eventId) {
                                // Drops the first two characters of data, so "AB1234" sends "1234"
                                // to the server; data shorter than two characters throws and lands
                                // in the catch.
                                val guid = data.substring(2)

                                scanGuest(guid)

                            } else {
                                displayMessage(ERROR_CODE, null, getString(R.string.not_valid_ticket), getString(R.string.no_guests_found))
                            }

                        } else {
                            displayMessage(ERROR_CODE, null, getString(R.string.not_valid_ticket), getString(R.string.no_guests_found));
                        }
                    } else {
                        displayMessage(ERROR_CODE, null, getString(R.string.not_valid_ticket), getString(R.string.no_guests_found));
                    }
                }
            } catch (e: Exception) {
                e.stackTrace
                // Any exception from splitting, number parsing or substring ends here as the same
                // invalid-ticket banner.
                displayMessage(ERROR_CODE, null, getString(R.string.not_valid_ticket), getString(R.string.no_guests_found));
            }

        }
    }

    /**
     * Posts the barcode with the current event id, authenticated with the credential's bearer
     * token and chosen account header. enqueue runs the callbacks on an OkHttp worker thread, so
     * each branch below switches to the UI thread before touching views.
     */
    private fun scanGuest(barcode: String){
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        // The id is placed inside quotes, so the server receives it as a JSON string, for example
        // "57" rather than 57.
        val json = """{ "event_id": "$eventId" }"""
        val body: RequestBody = json.toRequestBody(JSON)

        val request: Request = Request.Builder()
                .url("https://tickets.example/api/1/guests/$barcode/scan_barcode")
                .header("Authorization", "Bearer ${credential.accessToken}")
                .header("account-id", "${credential.chosenAccountId}")
                .post(body)
                .build()

        okHttpClient.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // Scan failure
                e.printStackTrace()
                runOnUiThread {
                    displayMessage(ERROR_CODE, null, getString(R.string.not_valid_ticket), getString(R.string.no_guests_found));
                }
            }

            // The body is read once with string() before the status is checked, because both the
            // success and error paths need the parsed JSON object.
            override fun onResponse(call: Call, response: Response) {
                // API Request success
                var guest: Guest? = null
                val responseBody = response.body
                val parser = JsonParser()
                val jsonObject = try {
                    val jsonElement = parser.parse(responseBody?.string())
                    jsonElement.asJsonObject
                } catch (e: RuntimeException) {
                    // A body that is no JSON object, such as a proxy's error page, fails the scan.
                    return onFailure(call, IOException(e))
                }

                // On a 2xx status, the "data" member is mapped to a Guest and its display name
                // becomes the green banner's title.
                if (response.isSuccessful) {
                    val data = jsonObject.get("data")
                    guest = gson.fromJson(data, Guest::class.java)

                    runOnUiThread{
                        displayMessage(SUCCESS_CODE, guest, guest!!.displayName, getString(R.string.authorized_to_enter))
                    }

                } else {
                    // On a non-2xx status, the "error" member gives an ApiError whose code picks
                    // the banner. The guest under error.context.guest is optional, and any missing
                    // level there leaves guest null.
                    val error = jsonObject.get("error")
                    val apiError = gson.fromJson(error, ApiError::class.java)
                    try { //Allow @guest value to be null
                        val context = error.asJsonObject.get("context")
                        val guestJson = context.asJsonObject.get("guest")
                        guest = gson.fromJson(guestJson, Guest::class.java)
                    }catch (e:Exception){
                        guest = null
                    }


                    runOnUiThread{
                        // An already-scanned guest or one outside the allowed group gives an
                        // orange warning that still links to the guest. An invalid barcode gives
                        // the invalid-ticket message, and any other code gives a generic error.
                        when(apiError.code){
                            "already_scanned_guest" -> {
                                displayMessage(WARNING_CODE, guest, getString(R.string.ticket_already_scan), guest?.displayName ?: "")
                            }
                            "invalid_barcode" -> {
                                displayMessage(ERROR_CODE, null, getString(R.string.not_valid_ticket), getString(R.string.no_guests_found));
                            }

                            "guest_does_not_belong_to_the_allowed_group" -> {
                                displayMessage(WARNING_CODE, guest, getString(R.string.not_valid_ticket), getString(R.string.guest_does_not_belong_to_the_allowed_group));
                            }

                            else -> {
                                displayMessage(ERROR_CODE, null, getString(R.string.not_valid_ticket), getString(R.string.an_error_has_occurred));
                            }

                        }
                    }

                }
            }
        })

    }

    /**
     * Opens the guest detail screen with the Guest object passed as the "guest" extra.
     */
    private fun openGuest(view: View, guest: Guest) {
        val intent = Intent(view.context, GuestConsultActivity::class.java)
        intent.putExtra("guest", guest)
        startActivity(intent)
    }

    /**
     * Maps SUCCESS_CODE, WARNING_CODE and ERROR_CODE to a colour, icon and beep, and any other
     * value is styled as an error. It then fills the single result banner, so each call overwrites
     * whatever the previous scan displayed.
     */
    private fun displayMessage(code: Int, guest: Guest?, title: String, message: String){
        val  (color, icon, beepCode) = when(code){
            SUCCESS_CODE -> Triple(R.color.successGreen,R.drawable.ic_done, DecoderResult.DecodeSuccess)
            WARNING_CODE -> Triple(R.color.md_deep_orange_400,R.drawable.ic_error_info, DecoderResult.DecodeWarning)
            ERROR_CODE -> Triple(R.color.md_red_500,R.drawable.ic_close, DecoderResult.DecodeError)
            else -> Triple(R.color.md_red_500,R.drawable.ic_close, DecoderResult.DecodeError)
        }

        scanView.beep(beepCode)
        
        val backgroundColor = ContextCompat.getColor(this, color)
        resultedScanGuestMessage.setBackgroundColor(backgroundColor)
        resultedScanGuestIcon.setImageResource(icon)
        // The icon is tinted white in every state so it stays readable on the green, orange or red
        // background.
        resultedScanGuestIcon.imageTintList = (ContextCompat.getColorStateList(this, R.color.white))

        // Without a guest, the link text is cleared and an empty listener replaces the old one, so
        // a tap cannot open the guest from an earlier scan.
        if (guest == null){
            resultScanGuestLinkButton.text = null
            resultScanGuestLinkButton.setOnClickListener {  }
        }else{
            resultScanGuestLinkButton.text = getString(R.string.see_action)
            resultScanGuestLinkButton.setOnClickListener { openGuest(it, guest) }
        }

        resultedScanGuestMessage.visibility = View.VISIBLE
        resultScanGuestTitle.text = title
        resultScanGuestDescription.text = message
    }

    companion object {
        /**
         * Minimum gap in milliseconds between two scans that scanResult will process.
         */
        private var MIN_SCAN_INTERVAL: Int = 1500
        private var FADE_MESSAGE_AFTER: Long = 10000

        /**
         * Request code passed with the camera permission request.
         */
        private const val SCAN_REQUEST: Int = 42
        /**
         * These values only select the banner style and beep in displayMessage; they are not sent
         * to the server.
         */
        private const val SUCCESS_CODE: Int = 3
        private const val WARNING_CODE: Int = 2
        private const val ERROR_CODE: Int = 1
    }
}
