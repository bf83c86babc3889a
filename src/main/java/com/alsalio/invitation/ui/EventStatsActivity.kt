/*
 * Shows the event statistics layout and nothing more; no data is loaded or bound here.
 */
package com.alsalio.invitation.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alsalio.invitation.R

class EventStatsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_stats)
    }
}
