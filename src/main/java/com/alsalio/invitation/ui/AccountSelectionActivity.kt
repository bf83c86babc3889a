/*
 * Lets a signed-in user pick one organization account before opening the events list. onCreate
 * reads the Credential passed in the intent, fills the header with its avatar, name and email, and
 * builds one radio button per account. The radio group's listener turns the checked button's id
 * into chosenAccount. openMain stores that choice in the credential through AccountUtils and hands
 * the account id, name and full list to EventsListActivity. A credential missing from the intent,
 * or two back presses within two seconds, removes the stored credential and returns to
 * MainActivity.
 */
package com.alsalio.invitation.ui

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.utils.AccountUtils
import com.alsalio.lib.core.models.OrganizationAccount

class AccountSelectionActivity : AppCompatActivity() {

    /**
     * Assigned only when the credential has an account list; openMain reads it only once an
     * account is chosen, which needs that list.
     */
    private lateinit var accountsList: ArrayList<OrganizationAccount>
    /**
     * Null until a radio button is checked, which fills it by matching the checked id against the
     * accounts.
     */
    private var chosenAccount: OrganizationAccount? = null
    private lateinit var accountManager: AccountManager
    private var mainCredential: Credential? = null
    /**
     * True for 2000 ms after a first back press; a second press in that window logs out.
     */
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_selection)

        accountManager = AccountManager.get(this)

        intent ?: generateErrorAndResetApp(R.string.an_error_occured)

        // The caller passes the credential under the "credential" key; it must be a parcelable
        // Credential.
        mainCredential = intent.getParcelableExtra("credential")

        mainCredential?.let {
            it.accountsList?.let { accounts ->
                accountsList = accounts
                inflateAccounts(accounts)
            }
            Glide.with(this)
                .load(mainCredential?.avatar)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(findViewById<ImageView>(R.id.avatar))

            // The format string takes the first name, then the last name.
            findViewById<TextView>(R.id.usernameTextView).text = getString(R.string.firstname_lastname, mainCredential?.firstname, mainCredential?.lastname)
            findViewById<TextView>(R.id.emailTextView).text = mainCredential?.email

        } ?: generateErrorAndResetApp(R.string.an_error_occured)
    }

    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) resetApp()
        else {
            doubleBackToExitPressedOnce = true
            Toast.makeText(this, getString(R.string.press_more_to_disconnect), Toast.LENGTH_SHORT).show()
            // Clears the flag after 2000 ms, so a later press only shows the toast again.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000L)
        }
    }

    private fun generateErrorAndResetApp(errorMessageRes: Int) {
        Toast.makeText(this, getString(errorMessageRes), Toast.LENGTH_LONG).show()
        resetApp()
    }

    /**
     * Finishing stops a back press from returning here once the credential has been removed.
     */
    private fun resetApp() {
        AccountUtils.removeCredential(accountManager)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun inflateAccounts(accountsList: List<OrganizationAccount>) {
        // The posted block runs after onCreate returns, so the buttons are added on a later pass
        // of the main loop.
        Handler(Looper.getMainLooper()).post {
            // An id with no matching account sets chosenAccount back to null.
            findViewById<RadioGroup>(R.id.radio_group_accounts_list)?.let { radioGroup ->

                radioGroup.setOnCheckedChangeListener { _, checkedId ->
                    chosenAccount = accountsList.firstOrNull { it.id == checkedId }
                }

                //Add an radioButton for each Organization
                for ((index, account) in accountsList.withIndex()) {
                    val radioButton = RadioButton(this)

                    //The first is the default selected radio button
                    if (index == 0) {
                        // Checking the button before addView makes the group report it, so the
                        // first account is chosen by default.
                        radioButton.isChecked = true
                    }

                    //Layout
                    radioButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // The account id is the view id, which the group listener and firstOrNull rely
                    // on; it is set before addView so the default check reports the right id.
                    radioButton.id = account.id

                    //Text
                    radioButton.text = account.name

                    radioGroup.addView(radioButton)
                }
            }
        }
    }

    fun openMain(view: View) {
        chosenAccount?.let {
            // mainCredential is non-null here, because chosenAccount can only be set from buttons
            // built from that credential.
            AccountUtils.provideAccountToCredential(AccountManager.get(this), mainCredential!!, it.id, it.name)

            val intent = Intent(view.context, EventsListActivity::class.java).apply {
                putExtra("account_id", it.id)
                putExtra("account_name", it.name)
                putExtra("accounts_list", accountsList)
            }
            startActivity(intent)
            finish()

        } ?: Toast.makeText(this, getString(R.string.please_choose_an_account), Toast.LENGTH_LONG).show()
    }
}
