/*
 * Shows a support screen with two tappable rows. One opens the phone dialer with the support
 * number filled in, and the other opens an email app addressed to support. The toolbar's
 * navigation button returns to the previous screen.
 */
package com.alsalio.invitation.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alsalio.invitation.R

class SupportActivity : AppCompatActivity() {

    private lateinit var phoneSupportLinearLayout: LinearLayout
    private lateinit var emailSupportLinearLayout: LinearLayout


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        val toolbar = findViewById<Toolbar>(com.alsalio.lib.core.R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        toolbar.setNavigationOnClickListener { super.onBackPressed() }

        phoneSupportLinearLayout = findViewById(R.id.support_phone_linear_layout)
        emailSupportLinearLayout = findViewById(R.id.support_email_linear_layout)

        phoneSupportLinearLayout.setOnClickListener { openCallSupport(it) }
        emailSupportLinearLayout.setOnClickListener { openMailSupport(it) }
    }

    private fun openCallSupport(view: View) {
        // ACTION_DIAL only fills in the dialer and needs no call permission; the user still has to
        // place the call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:+10000000000")
        startActivity(intent)
    }

    private fun openMailSupport(view: View) {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps; startActivity throws
        // ActivityNotFoundException if none is installed.
        val data = Uri.parse("mailto:support@company.example")
        startActivity(Intent(Intent.ACTION_SENDTO, data))
    }
}
