/*
 * Lets the user add a guest to one of the invitation groups passed in by the caller, and returns
 * the created guest to that caller. At creation the screen reads the groups from the intent, lists
 * their names in a drop-down, and fetches each group's form in the background. Picking a group or
 * flipping the validation switch rebuilds the dynamic fields from that group's form. The menu
 * action checks the fields, posts the guest, and finishes with the guest in the result. The
 * activityLocked flag blocks back navigation and repeat submits while a request runs.
 */
package com.alsalio.invitation.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.gson.JsonParser
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Form
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.models.Invitation
import com.alsalio.invitation.models.exceptions.ApiException
import com.alsalio.invitation.utils.FieldsHelper
import com.alsalio.invitation.utils.Utils
import com.alsalio.lib.core.models.ApiError
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class GuestAddActivity : BaseActivity() {

	/**
	 * Holds one entry per group whose fetch has completed, in completion order; an entry is null
	 * when that fetch failed or had no body.
	 */
	private var availableForms = arrayListOf<Form?>()

	/**
	 * Re-resolved after every text change, so it is null whenever the typed text matches no group
	 * name.
	 */
	private var selectedInvitationGroup: Invitation? = null
	private lateinit var availableInvitationGroups: ArrayList<Invitation>

	private lateinit var fieldsHelper: FieldsHelper
	private val availableInvitationsNames = arrayListOf<String>()

	/**
	 * Mirrors the switch; it decides whether the dynamic fields are shown and is sent with the
	 * guest JSON.
	 */
	private var directlyValidateGuest: Boolean = false

	/**
	 * While true, onBackPressed does nothing and menu taps start no new submission.
	 */
	private var activityLocked: Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// BaseActivity has logged out and finished when the credential is missing
		if (isFinishing) return
		setContentView(R.layout.activity_guest_add)
		val toolbar: Toolbar = findViewById(com.alsalio.lib.core.R.id.toolbar)
		setSupportActionBar(toolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(false)
		toolbar.setNavigationIcon(R.drawable.ic_close)
		toolbar.navigationIcon?.setTint(ContextCompat.getColor(this, R.color.white))

		toolbar.setNavigationOnClickListener {
			onBackPressed()
		}

		if (intent != null) {
			availableInvitationGroups =
				intent.getParcelableArrayListExtra("available_invitations") ?: arrayListOf()
		} else {
			onBackPressed()
		}

		fieldsHelper = FieldsHelper(this, true)

		availableInvitationGroups.forEach { invitation ->
			availableInvitationsNames.add(invitation.name)
			// Each form is fetched off the main thread and added on it, so availableForms fills in
			// completion order, not invitation order. Lookups match forms by id, so order does not
			// matter. A group chosen before its form arrives shows no dynamic fields until the next
			// refresh.
			GlobalScope.launch(Dispatchers.Main) {
				availableForms.add(fieldsHelper.cleanStaticFieldsFromForm(getInvitationForm(invitation)))
			}
		}

		val directValidateGuestSwitch: Switch = findViewById(R.id.directValidateGuestSwitch)
		// The switch becomes clickable only while the drop-down text exactly names a known group;
		// refreshFieldsList repeats this check on every change.
		directValidateGuestSwitch.toggleLockBasedOnInvitation()

		val autocompleteAdapter = ArrayAdapter(
			this,
			android.R.layout.select_dialog_item,
			availableInvitationsNames
		)
		findViewById<AutoCompleteTextView>(R.id.guestInvitationGroupInputText).setAdapter(autocompleteAdapter)
		// With TYPE_NULL the keyboard cannot edit the field, so its text changes only through
		// drop-down picks.
		findViewById<AutoCompleteTextView>(R.id.guestInvitationGroupInputText).inputType =
			InputType.TYPE_NULL
		findViewById<AutoCompleteTextView>(R.id.guestInvitationGroupInputText).setOnFocusChangeListener { view, hasFocus ->
			if (view != null) {
				if (hasFocus) {
					val imm: InputMethodManager =
						getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
					imm.hideSoftInputFromWindow(view.windowToken, 0)
					findViewById<AutoCompleteTextView>(R.id.guestInvitationGroupInputText).showDropDown()
				}
			}
		}

		findViewById<AutoCompleteTextView>(R.id.guestInvitationGroupInputText).addTextChangedListener(object :
			TextWatcher {

			override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

			override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

			override fun afterTextChanged(editable: Editable?) {
				// The lookup compares the exact text, so any text that is not a group name leaves
				// the selection null.
				selectedInvitationGroup = getInvitationGroupBasedOnSelection()
				refreshFieldsList()
			}
		})

		findViewById<Switch>(R.id.directValidateGuestSwitch).setOnCheckedChangeListener { _, isChecked ->
			directlyValidateGuest = isChecked
			// The resource name is built from the boolean, giving a name ending in _true or
			// _false. Both strings must exist, because getIdentifier returns 0 for a missing name
			// and getString then throws.
			val instruction = getString(
				resources.getIdentifier(
					"guest_receive_invitation_instruction_$isChecked",
					"string",
					packageName
				)
			)
			findViewById<TextView>(R.id.directValidateGuestInstructionText).text = instruction
			refreshFieldsList()
		}
	}

	override fun onBackPressed() {
		if (!activityLocked) {
			super.onBackPressed()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.add_guest_menu, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (!activityLocked) {
			GlobalScope.launch(Dispatchers.Main) {
				toggleActivityLock(true)
				val guest = fieldsHelper.createGuestBasedOnFieldsValues()
				// The helper returns the built guest together with a validity flag, and only a
				// valid guest reaches the network.
				if (guest.second) {
					val result = createGuest(selectedInvitationGroup, guest.first)
					// A non-null guest means success. This includes the Guest(0) placeholder that
					// createGuest returns when the response has no body.
					if (result.first != null) {
						val intent = Intent().apply {
							putExtra("guest", result.first)
						}
						setResult(Activity.RESULT_OK, intent)
						// The lock is released after finish(); on the API-error path the release
						// at the end of the coroutine does it instead.
						finish()
						toggleActivityLock(false)
					} else {
						Utils.showErrorDialog(
							this@GuestAddActivity,
							getString(R.string.unable_to_add_guest_title),
							getString(getMessageResourceFromApiError(result.second))
						)
					}
				} else {
					Utils.showErrorDialog(
						this@GuestAddActivity,
						getString(R.string.invalid_form_title),
						getString(R.string.invalid_form_description)
					)
					toggleActivityLock(false)
					return@launch
				}
				toggleActivityLock(false)
			}
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * The switch is clickable only while getInvitationGroupBasedOnSelection finds a group.
	 */
	private fun Switch.toggleLockBasedOnInvitation() {
		isClickable = getInvitationGroupBasedOnSelection() != null
	}

	/**
	 * Shows the progress bar and disables input while locked, and does the reverse when unlocked.
	 * Only the direct children of the two field layouts are toggled.
	 */
	private fun toggleActivityLock(shouldBeActivated: Boolean) {
		activityLocked = shouldBeActivated
		findViewById<ProgressBar>(R.id.progressBar).visibility =
			if (shouldBeActivated) View.VISIBLE else View.INVISIBLE
		repeat(findViewById<LinearLayout>(R.id.staticFieldsLayout).childCount) {
			findViewById<LinearLayout>(R.id.staticFieldsLayout).getChildAt(it).isEnabled =
				!shouldBeActivated
		}
		repeat(findViewById<LinearLayout>(R.id.dynamicFieldsLayout).childCount) {
			findViewById<LinearLayout>(R.id.dynamicFieldsLayout).getChildAt(it).isEnabled =
				!shouldBeActivated
		}

		if (currentFocus != null) {
			val imm: InputMethodManager =
				getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
		}
	}

	/**
	 * Returns the first group whose name equals the drop-down text exactly and case-sensitively,
	 * so with duplicate names the earlier one wins.
	 */
	private fun getInvitationGroupBasedOnSelection(): Invitation? = availableInvitationGroups.find {
		it.name == findViewById<AutoCompleteTextView>(R.id.guestInvitationGroupInputText).text.toString()
	}

	/**
	 * A null error, or a code not listed below, falls back to the generic add-guest message.
	 */
	private fun getMessageResourceFromApiError(apiError: ApiError?): Int {
		return when (apiError?.code) {
			"guest_already_exists" -> R.string.guest_already_exists
			"not_bankable" -> R.string.not_bankable
			else -> R.string.unable_to_add_guest_description
		}
	}

	/**
	 * Runs after each drop-down text change and each switch toggle, and needs
	 * selectedInvitationGroup to be updated first.
	 */
	private fun refreshFieldsList() {
		findViewById<Switch>(R.id.directValidateGuestSwitch).toggleLockBasedOnInvitation()

		if (directlyValidateGuest) {
			findViewById<LinearLayout>(R.id.dynamicFieldsLayout).visibility = View.VISIBLE
		} else {
			findViewById<LinearLayout>(R.id.dynamicFieldsLayout).visibility = View.GONE
		}

		// A null entry, left by a form fetch that failed or produced no body, never reaches let.
		// When no form matches, the previous field views stay in place.
		availableForms.find { form ->
			form?.id == selectedInvitationGroup?.formId
		}
			?.let { form ->
				findViewById<LinearLayout>(R.id.dynamicFieldsLayout).removeAllViews()
				findViewById<LinearLayout>(R.id.dynamicFieldsLayout).invalidate()
				// A form with null fields leaves the layout empty. A field for which the helper
				// returns no view is skipped.
				form.fields?.forEach { field ->
					val fieldView = fieldsHelper.generateFormView(field)
					if (fieldView != null) {
						findViewById<LinearLayout>(R.id.dynamicFieldsLayout).addView(fieldView)
					}
				}
			}
	}

	/**
	 * Returns the form found under "data" in the response, or null when the request fails or the
	 * response has no body.
	 */
	private suspend fun getInvitationForm(invitation: Invitation): Form? {
		var result: Form? = null
		try {
			withContext(Dispatchers.IO) {
				val request = Request.Builder()
					.url("https://api.example/api/1/forms/${invitation.formId}?with[]=fields")
					.header("Authorization", "Bearer ${credential.accessToken}")
					.header("account-id", "${credential.chosenAccountId}")
					.get()
					.build()

				okHttpClient.newCall(request).execute().let { response ->
					response.body?.use { responseBody ->
						if (!response.isSuccessful) throw IOException("Unexpected code $response")
						// The body must be a JSON object; anything else throws and is caught
						// below.
						val jsonObject = JsonParser.parseString(responseBody.string()).asJsonObject
						result = gson.fromJson(jsonObject.get("data"), Form::class.java)
					}
				}
			}
		} catch (exception: Exception) {
			// A refused, failed or unreadable fetch leaves this group without a form.
			exception.printStackTrace()
		}
		return result
	}

	/**
	 * Returns the created guest with a null error, or a null guest with the API error, which is
	 * null too when the request failed without one.
	 */
	private suspend fun createGuest(invitation: Invitation?, guest: Guest): Pair<Guest?, ApiError?> {
		var result: Guest
		val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
		return try {
			// The guest JSON includes the dynamic field values and the current switch state.
			val generatedJson = fieldsHelper.generateGuestJson(guest, directlyValidateGuest, withFields = true)
			// Placeholder guest, kept when the response has no body
			result = Guest(0)
			withContext(Dispatchers.IO) {
				Request.Builder()
					.url("https://api.example/api/1/invitations/${invitation?.id}/guests")
					.header("Authorization", "Bearer ${credential.accessToken}")
					.header("account-id", "${credential.chosenAccountId}")
					.post(generatedJson.toString().toRequestBody(mediaType))
					.build().let { request ->
						okHttpClient.newCall(request).execute().let { response ->
							response.body?.use { responseBody ->
								val jsonObject = JsonParser.parseString(responseBody.string()).asJsonObject
								// The body is parsed before the status is checked. A non-success
								// body with an "error" object becomes an ApiException, while a
								// body that is not JSON throws a parse error and ends in the
								// generic catch.
								if (!response.isSuccessful) {
									throw ApiException(
										gson.fromJson(
											jsonObject.get("error"),
											ApiError::class.java
										)
									)
								}
								result = gson.fromJson(jsonObject.get("data"), Guest::class.java)
							}
						}
					}
			}
			// Reached only when nothing threw, so the error half is null.
			Pair(result, null)
		} catch (exception: ApiException) {
			exception.printStackTrace()
			// Carries the parsed API error to the caller, which turns its code into a message.
			Pair(null, exception.apiError)
		} catch (exception: Exception) {
			exception.printStackTrace()
			// Network, parse and other failures return no error, so the caller shows the generic
			// message.
			Pair(null, null)
		}
	}
}
