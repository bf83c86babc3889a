/*
 * Holds the title and value text views and the phone, email and SMS icons of one field row. The
 * constructor looks up each view once.
 */
package com.alsalio.invitation.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Field

class FieldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    var fieldTitle: TextView
    var fieldValue: TextView
    var phoneButton: ImageView
    var emailButton: ImageView
    var smsButton: ImageView

    /**
     * Starts as null, so code that reads it must handle a row that has not been bound yet.
     */
    var field: Field? = null

    init {
        fieldTitle = itemView.findViewById(R.id.field_title)
        fieldValue = itemView.findViewById(R.id.field_value)
        phoneButton = itemView.findViewById(R.id.phone_image_view)
        emailButton = itemView.findViewById(R.id.email_image_view)
        smsButton = itemView.findViewById(R.id.sms_image_view)
        // The row is made clickable with this holder as its listener, but onClick does nothing.
        itemView.isClickable = true
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // No action on row click
    }
}
