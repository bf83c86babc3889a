/*
 * Shows a three-page intro pager with indicator dots and a button that starts the web-view login.
 * Each page selection redraws the dots through setDots, which also runs once at creation to mark
 * the first page. The login result comes back through onActivityResult: an auth code is passed to
 * LoginActivity and this screen finishes, while an error or a missing code only shows a toast.
 */
package com.alsalio.invitation.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.alsalio.invitation.R
import com.alsalio.invitation.adapters.IntroAdapter
import com.alsalio.lib.login.AlsalioLogin

class IntroActivity : AppCompatActivity() {

    private lateinit var introPager: ViewPager
    private lateinit var dotsLayout: LinearLayout
    private lateinit var dots: Array<ImageView>
    private lateinit var buttonConnect: Button
    private lateinit var alsalioLogin: AlsalioLogin

    private lateinit var introAdapter: IntroAdapter
    /**
     * Its size also sets the dot count in setDots, so each layout added here adds both a page and
     * a dot.
     */
    private val layouts = intArrayOf(R.layout.fragment_intro_1, R.layout.fragment_intro_2, R.layout.fragment_intro_3)

    companion object {
        private const val WEB_VIEW_LOGIN_REQ = 1
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        alsalioLogin = AlsalioLogin(
            context = this@IntroActivity,
            clientID = "YOUR_CLIENT_ID",
            appUID = "com.alsalio.invitation"
        )

        introPager = findViewById(R.id.viewPager)
        introAdapter = IntroAdapter(layouts, this)
        introPager.adapter = introAdapter

        dotsLayout = findViewById(R.id.dots)
        buttonConnect = findViewById(R.id.buttonStart)

        // The page listener only fires on later selections, so page 0 has to be marked here.
        setDots(0)

        introPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                setDots(position)
            }
        })

        buttonConnect.setOnClickListener {
            alsalioLogin.startWebViewLogin(WEB_VIEW_LOGIN_REQ)
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and non-OK results are ignored without any feedback to the user.
        if (requestCode == WEB_VIEW_LOGIN_REQ && resultCode == Activity.RESULT_OK) {
            val authenticationError = data?.extras?.getString("translated_error")
            val authCode = data?.extras?.getString("code")
            // An error string takes priority: if both extras are set, only the toast is shown and
            // no login starts.
            if (!authenticationError.isNullOrBlank()) {
                // Error occurred during authentication
                Toast.makeText(this, authenticationError, Toast.LENGTH_LONG).show()
            } else if (!authCode.isNullOrBlank()) {
                val loginIntent = Intent(this, LoginActivity::class.java)
                loginIntent.putExtra("code", authCode)
                startActivity(loginIntent)
                // Finishing means that going back from LoginActivity won't return to the intro.
                finish()
            } else {
                Toast.makeText(this, getString(R.string.an_error_occured), Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Rebuilds every dot on each call: it clears the container, then adds one ImageView per
     * layout, with the active drawable at index position and the inactive one elsewhere. For
     * example, position 1 of three gives inactive, active, inactive.
     */
    fun setDots(position: Int) {
        dotsLayout.removeAllViews()
        dots = Array(layouts.size) { ImageView(this) }
        for (i in layouts.indices) {
            dots[i] = ImageView(this)
            when (i) {
                position -> dots[i].setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.active_dot
                    )
                )
                else -> dots[i].setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.inactive_dot
                    )
                )
            }
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes pixels, so the integer resources are used as raw pixel values, with
            // the horizontal value on both sides and the vertical value on top and bottom.
            params.setMargins(
                resources.getInteger(R.integer.dots_margin_horizontal),
                resources.getInteger(R.integer.dots_margin_vertical),
                resources.getInteger(R.integer.dots_margin_horizontal),
                resources.getInteger(R.integer.dots_margin_vertical)
            )
            dotsLayout.addView(dots[i], params)
        }
    }

}
