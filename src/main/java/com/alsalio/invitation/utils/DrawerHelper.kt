/*
 * Builds the navigation drawer and account header for the events list screen, once for each
 * helper, using the given credential. Construction runs setDrawer, which builds the header, starts
 * an asynchronous avatar load and then builds the drawer with the header attached. The loaded
 * avatar is blurred by blurImage, darkened by setSaturation and becomes the header background.
 * Organization profiles are added later through generateAccountProfiles, and picking one in the
 * header calls changeAccountFromDrawer, which writes the new credential and chosen account back
 * into the activity and refreshes its events.
 */
package com.alsalio.invitation.utils

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.ui.EventsListActivity
import com.alsalio.invitation.ui.SettingsActivity
import com.alsalio.invitation.ui.SupportActivity
import com.alsalio.lib.core.models.OrganizationAccount
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IProfile
import kotlin.math.pow

/**
 * The activity must contain a view with id toolbar, because the drawer attaches to it during
 * construction; a non-null savedInstanceState restores both header and drawer state.
 */
class DrawerHelper(val activity: EventsListActivity, val credential: Credential, val savedInstanceState: Bundle? = null) {

    lateinit var headerDrawer: AccountHeader
    lateinit var drawer: Drawer

    init {
        // Both lateinit properties are assigned only here, so they are ready before any other
        // member can run.
        setDrawer(savedInstanceState)
    }

    /**
     * Multiplies red, green and blue by the same factor 2^saturation and leaves alpha unchanged,
     * drawing into a new ARGB_8888 bitmap so the receiver is not modified; saturation 0 gives
     * factor 1, an unchanged copy.
     */
    fun Bitmap.setSaturation(saturation: Double): Bitmap {
        val ret = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(ret)
        val paint = Paint()
        // For the -0.5 used below, s = 2^-0.5 ≈ 0.707, so a channel value of 200 becomes about
        // 141.
        val s = 2.0.pow(saturation).toFloat()
        val mat = ColorMatrix(floatArrayOf(
                s, 0f, 0f, 0f, 0f,
                0f, s, 0f, 0f, 0f,
                0f, 0f, s, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
        ))
        paint.colorFilter = ColorMatrixColorFilter(mat)
        c.drawBitmap(this, 0f, 0f, paint)
        return ret
    }

    private fun setDrawer(savedInstanceState: Bundle?) {

        // The header is built first because both the avatar callback and the drawer below use
        // headerDrawer.
        headerDrawer = AccountHeaderBuilder()
                .withActivity(activity)
                .withTranslucentStatusBar(true)
                .withSelectionListEnabledForSingleProfile(true)
                .withHeaderBackground(R.drawable.intro_background)
                .withOnAccountHeaderListener { _, newProfile, _ ->
                    changeAccountFromDrawer(newProfile)
                    true
                }
                .withSavedInstance(savedInstanceState)
                .build()

        // The load is asynchronous, so the header shows intro_background until onResourceReady
        // runs, and keeps it if the load never succeeds.
        Glide.with(activity)
                .asBitmap()
                .load(credential.avatar)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        // Blur first, then darken each colour channel to about 71% so the header
                        // text stays readable over the image.
                        headerDrawer.setHeaderBackground(ImageHolder(blurImage(bitmap).setSaturation(-0.5)))
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })

        // Identifiers 1 to 4 are the values the click listener's when branches test; changing one
        // here needs the same change there.
        val events = PrimaryDrawerItem()
                .withName(R.string.nav_events)
                .withIcon(R.drawable.ic_nav_events)
                .withIconTintingEnabled(true)
                .withIdentifier(1)
                .withSelectable(true)
        val parameters = PrimaryDrawerItem()
                .withName(R.string.nav_settings)
                .withIcon(R.drawable.ic_nav_parameters)
                .withIconTintingEnabled(true)
                .withIdentifier(2)
                .withSelectable(true)
        val support = PrimaryDrawerItem()
                .withName(R.string.nav_support)
                .withIcon(R.drawable.ic_nav_support)
                .withIconTintingEnabled(true)
                .withIdentifier(3)
                .withSelectable(true)
        // Not selectable, so tapping it never moves the selection highlight off the current item.
        val logout = PrimaryDrawerItem()
                .withName(R.string.nav_disconnect)
                .withIcon(R.drawable.ic_nav_disconnect)
                .withIconTintingEnabled(true)
                .withIdentifier(4)
                .withSelectable(false)

        // withSelectedItem(1) starts with the events item highlighted.
        drawer = DrawerBuilder()
                .withActivity(activity)
                .withToolbar(activity.findViewById(R.id.toolbar))
                .withHasStableIds(true)
                .withSliderBackgroundColorRes(R.color.white)
                .withSelectedItem(1)
                .withAccountHeader(headerDrawer)
                .addDrawerItems(events, parameters, DividerDrawerItem(), support, logout)
                .withOnDrawerItemClickListener { _, _, drawerItem ->
                    when (drawerItem?.identifier?.toInt()) {
                        1 -> {
                            drawer.closeDrawer()
                        }
                        2 -> {
                            drawer.closeDrawer()
                            // Selection goes back to events because this screen remains the events
                            // list while the other activity opens on top.
                            drawer.setSelection(1L)
                            activity.startActivity(Intent(activity, SettingsActivity::class.java))
                        }
                        3 -> {
                            drawer.closeDrawer()
                            drawer.setSelection(1L)
                            activity.startActivity(Intent(activity, SupportActivity::class.java))
                        }
                        4 -> {
                            activity.logOut(false)
                        }
                    }
                    false
                }
                .withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(false)
                .withShowDrawerUntilDraggedOpened(true)
                .build()
    }

    /**
     * If updateSelectedAccount returns null, the activity gets this helper's original credential
     * and keeps its chosenAccountId, yet events are refreshed anyway.
     */
    private fun changeAccountFromDrawer(newProfile: IProfile<Any>) {
        val newCredential = AccountUtils.updateSelectedAccount(activity.accountManager, newProfile)
        activity.credential = newCredential ?: credential
        newCredential?.let { activity.chosenAccountId = it.chosenAccountId }
        activity.refreshEvents()
        drawer.closeDrawer()
    }

    /**
     * Generate the list of organizations
     */
    fun generateAccountProfiles(accountsList: ArrayList<OrganizationAccount>) {
        //put the chosen account first
        accountsList.firstOrNull { organizationAccount ->
            organizationAccount.id == activity.chosenAccountId
        }?.let { chosenAccount ->
            accountsList.remove(chosenAccount)
            // This reorders the caller's own list; when no account matches chosenAccountId the
            // order is left as given.
            accountsList.add(0, chosenAccount)
        }

        // Accounts whose id already matches a header profile identifier are skipped, so repeated
        // calls add only new accounts and never update or remove existing ones.
        accountsList.forEach { organizationAccount ->
            if (headerDrawer.profiles.firstOrNull { (it.identifier == organizationAccount.id.toLong()) } == null) {
                val profile = ProfileDrawerItem()
                profile.withIdentifier(organizationAccount.id.toLong())
                // Every profile shows the same user name from the credential, while the
                // organization name goes in the email slot.
                profile.withName(activity.getString(R.string.firstname_lastname, credential.firstname, credential.lastname))
                profile.withEmail(organizationAccount.name)
                // An organization without a name gets a null icon.
                profile.withIcon(organizationAccount.name?.let { Utils.generateProfilePicture(it, activity, 3, 40) })
                // Only the profile of the chosen account is marked selected.
                if (organizationAccount.id == activity.chosenAccountId) profile.withSetSelected(true)
                headerDrawer.addProfiles(profile)
            }
        }
    }

    /**
     * Any exception during blurring returns the input bitmap unchanged, so the header still gets
     * an image.
     */
    private fun blurImage(input: Bitmap): Bitmap {
        return try {
            val rsScript = RenderScript.create(activity)
            val alloc = Allocation.createFromBitmap(rsScript, input)

            val blur = ScriptIntrinsicBlur.create(rsScript, Element.U8_4(rsScript))
            // Applies a radius of 21 pixels to every pixel of the input allocation.
            blur.setRadius(21f)
            blur.setInput(alloc)

            val result = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
            val outAlloc = Allocation.createFromBitmap(rsScript, result)

            // The kernel writes into outAlloc, and copyTo then moves those pixels into result,
            // which is returned.
            blur.forEach(outAlloc)
            outAlloc.copyTo(result)

            rsScript.destroy()
            result
        } catch (e: Exception) {
            input
        }
    }
}
