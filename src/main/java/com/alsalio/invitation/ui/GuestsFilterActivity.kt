/*
 * Shows a guest filter screen built from the launching intent, which must carry the available
 * statuses, invitations and two sort-option lists, plus the choices already applied. If any of
 * these is missing, it shows an error toast and goes back. Each status and invitation becomes a
 * checkable chip with a freshly generated view id. Those ids are recorded in two maps so that
 * checked chips can be turned back into model objects later. Selecting a menu item collects the
 * checked chips and spinner choices into a result intent, returns RESULT_OK and finishes.
 */
package com.alsalio.invitation.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.alsalio.invitation.R
import com.alsalio.invitation.components.Quadruple
import com.alsalio.invitation.models.Invitation
import com.alsalio.invitation.models.OrderByElement
import com.alsalio.invitation.models.Status
import com.alsalio.invitation.utils.Utils

/**
 * Holds the offered options and the applied selection as separate lists; the applied ones only
 * decide which chips and spinner rows start selected.
 */
class GuestsFilterActivity : BaseActivity() {

    private var invitationsList: ArrayList<Invitation>? = null
    private var statusList: ArrayList<Status>? = null
    private var orderByElementsList: ArrayList<OrderByElement>? = null
    private var orderByAlphabetsList: ArrayList<OrderByElement>? = null

    private var appliedInvitationsList: ArrayList<Invitation>? = null
    private var appliedStatusList: ArrayList<Status>? = null
    private var appliedOrderBy: OrderByElement? = null
    private var appliedOrderByAlphabet: OrderByElement? = null

    private lateinit var statusChipGroup: ChipGroup
    private lateinit var invitationsChipGroup: ChipGroup
    private lateinit var orderBySpinner: Spinner
    private lateinit var alphabetSpinner: Spinner

    /**
     * Keyed by the generated chip view id. refreshData fills these maps and getFormData reads
     * them, so a chip id missing from its map cannot be mapped back to a model object.
     */
    private val statusHashMap = hashMapOf<Int, Status>()
    private val invitationsHashMap = hashMapOf<Int, Invitation>()

    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BaseActivity has logged out and finished when the credential is missing
        if (isFinishing) return
        setContentView(R.layout.activity_guests_filter)

        handler = Handler(Looper.getMainLooper())


        // Error Handling
        if (intent == null) {
            Toast.makeText(this, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show()
            onBackPressed()
            return
        }

        invitationsList = intent.getParcelableArrayListExtra("invitations_list")
        statusList = intent.getParcelableArrayListExtra("status_list")
        orderByElementsList = intent.getParcelableArrayListExtra("order_by_elements_list")
        orderByAlphabetsList = intent.getParcelableArrayListExtra("order_by_alphabets_list")
        appliedInvitationsList = intent.getParcelableArrayListExtra("applied_invitations_list")
        appliedStatusList = intent.getParcelableArrayListExtra("applied_status_list")
        appliedOrderBy = intent.getParcelableExtra("applied_order_by")
        appliedOrderByAlphabet = intent.getParcelableExtra("applied_order_by_alphabet")

        // A single missing extra aborts the screen. The later non-null assertions on these fields
        // rely on this check having passed.
        if (invitationsList == null || statusList == null || orderByElementsList == null || orderByAlphabetsList == null || appliedInvitationsList == null || appliedStatusList == null || appliedOrderBy == null || appliedOrderByAlphabet == null) {
            Toast.makeText(this, getString(R.string.anErrorHasOccurred), Toast.LENGTH_LONG).show()
            onBackPressed()
            return
        }



        statusChipGroup = findViewById(R.id.status_chip_group)
        invitationsChipGroup = findViewById(R.id.invitations_chip_group)
        orderBySpinner = findViewById(R.id.guest_filter_spinner)

        alphabetSpinner = findViewById(R.id.alpha_filter_spinner)


        // The spinners hold only properName strings, so getFormData has to match the selection
        // back to an element by name. If two elements share a name, the first one in the list
        // wins.
        orderBySpinner.adapter = ArrayAdapter(
            this@GuestsFilterActivity,
            android.R.layout.simple_spinner_dropdown_item,
            orderByElementsList!!.map { it.properName }
        )
        alphabetSpinner.adapter = ArrayAdapter(
            this@GuestsFilterActivity,
            android.R.layout.simple_spinner_dropdown_item,
            orderByAlphabetsList!!.map { it.properName }
        )

        // Set the toolbar
        val toolbar = findViewById<Toolbar>(com.alsalio.lib.core.R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.navigationIcon?.setTint(ContextCompat.getColor(this, R.color.white))
        // This path leaves without calling setResult, so the caller receives the default canceled
        // result rather than the form data.
        toolbar.setNavigationOnClickListener { super.onBackPressed() }

        refreshData()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_guest_menu, menu)
        return true
    }

    /**
     * The selected item's id is never checked, so every menu entry submits the form. The result
     * keys differ from the input keys, for example "order_by" instead of "applied_order_by".
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val quadruple = getFormData()

        val intent = Intent()
        intent.putParcelableArrayListExtra("status_list", quadruple.first)
        intent.putParcelableArrayListExtra("invitations_list", quadruple.second)
        intent.putExtra("order_by", quadruple.third)
        intent.putExtra("order_by_alphabet", quadruple.fourth)



        setResult(Activity.RESULT_OK, intent)
        finish()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Appends chips to the groups without clearing them, so it is meant to run once, after the
     * spinner adapters are set.
     */
    private fun refreshData() {
        statusList?.forEach { status ->
            val id = ViewCompat.generateViewId()
            statusHashMap[id] = status
            statusChipGroup.addView(
                createChip(
                    id = id,
                    text = getString(Utils.getProperNameFromStatusForChip(status.name!!)),
                    isChecked = appliedStatusList!!.contains(status)
                )
            )
        }

        invitationsList?.forEach { invitation ->
            val id = ViewCompat.generateViewId()
            invitationsHashMap[id] = invitation
            invitationsChipGroup.addView(
                createChip(
                    id = id,
                    text = invitation.name,
                    isChecked = appliedInvitationsList!!.contains(invitation)
                )
            )
        }

        // The applied element's id is used directly as the spinner position. For example, id 2
        // selects the third entry of orderByElementsList, so ids must match list order.
        orderBySpinner.setSelection(appliedOrderBy?.id!!)
        alphabetSpinner.setSelection(appliedOrderByAlphabet?.id!!)
    }

    private fun getFormData(): Quadruple<ArrayList<Status?>, ArrayList<Invitation?>, OrderByElement?, OrderByElement?> {
        val statusList = arrayListOf<Status?>()
        val invitationsList = arrayListOf<Invitation?>()

        // selectedItem is the adapter's String, which is compared with properName. The result is
        // null when no element has that name.
        val orderBySelectedItem = orderByElementsList?.find { it.properName == orderBySpinner.selectedItem }
        val alphabetSelectedItem = orderByAlphabetsList?.find { it.properName == alphabetSpinner.selectedItem }

        (0 until statusChipGroup.childCount).forEach { i ->
            val currentChip = statusChipGroup.getChildAt(i) as Chip
            if (currentChip.isChecked) {
                // Looks up the status stored under this chip's id and returns the list's own
                // element that equals it.
                val status = this.statusList?.find { statusHashMap[currentChip.id] == it }
                statusList.add(status)
            }
        }

        (0 until invitationsChipGroup.childCount).forEach { i ->
            val currentChip = invitationsChipGroup.getChildAt(i) as Chip
            if (currentChip.isChecked) {
                val invitation = this.invitationsList?.find { invitationsHashMap[currentChip.id] == it }
                invitationsList.add(invitation)
            }
        }

        // first holds the checked statuses, second the checked invitations, third the sort option
        // and fourth the alphabet option.
        return Quadruple(statusList, invitationsList, orderBySelectedItem, alphabetSelectedItem)
    }

    /**
     * Builds a choice-styled chip whose checked state shows a done icon tinted with the primary
     * color. The float sizes are passed to Chip setters that take pixels.
     */
    private fun createChip(id: Int, text: String?, isChecked: Boolean): View {
        val context: Context = this@GuestsFilterActivity
        return Chip(ContextThemeWrapper(context, R.style.Widget_MaterialComponents_Chip_Choice)).apply {
            // The tint is applied through a safe call, so a missing drawable leaves the chip
            // without a checked icon.
            val checkedIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_done).apply {
                this?.setTint(ContextCompat.getColor(context, R.color.primaryColor))
            }

            // The caller's generated id is set here, which is what lets getFormData find this
            // chip's model object in the maps.
            this.id = id
            this.text = text
            this.isClickable = true
            this.isCheckable = true
            this.isChecked = isChecked
            this.chipStrokeWidth = 3F
            this.iconStartPadding = 10F
            this.chipIconSize = 50F
            this.chipBackgroundColor = ContextCompat.getColorStateList(context, R.color.transparent)
            this.chipStrokeColor = ContextCompat.getColorStateList(context, R.color.chip_selection_border)
            this.checkedIcon = checkedIconDrawable
        }
    }

}
