package com.alsalio.invitation.utils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Field
import com.alsalio.invitation.models.FieldValue
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Utils {

    fun showErrorDialog(context: Context, title: String, message: String) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Manufacturer then model, for example "Samsung SM-G960F"; the model alone when it already
     * starts with the manufacturer, for example "Google Pixel 4" rather than "Google Google Pixel 4".
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        val name = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
        return name.trim().replaceFirstChar { it.uppercase() }
    }

    fun getAppVersion(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (exception: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * Whether [milliseconds] falls before the start of today (00:00, local time), the same way for
     * a start date and an end date: an event that started on an earlier day has a start date before
     * today, and it is finished only once its end date is before today too, so an event ending
     * later today is still current.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isDateBeforeToday(milliseconds: Long, isStartDate: Boolean): Boolean {
        val startOfToday = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return milliseconds < startOfToday.timeInMillis
    }

    /**
     * The first letters of the first [maxInitials] words of [name], in white on a primary-colour
     * disc [sizeDp] wide.
     */
    fun generateProfilePicture(name: String, context: Context, maxInitials: Int, sizeDp: Int): Drawable {
        val initials = getInitials(name, maxInitials)
        val size = (sizeDp * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val half = size / 2f

        val discPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.primaryColor)
            style = Paint.Style.FILL
        }
        canvas.drawCircle(half, half, half, discPaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = size * 0.4f
        }
        // Shrinks the text when the initials would be wider than 80 % of the disc.
        val textWidth = textPaint.measureText(initials)
        if (textWidth > size * 0.8f) textPaint.textSize = textPaint.textSize * size * 0.8f / textWidth
        canvas.drawText(initials, half, half - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)

        return BitmapDrawable(context.resources, bitmap)
    }

    fun getNameInitials(name: String): String = getInitials(name, 2)

    private fun getInitials(name: String, maxInitials: Int): String {
        return name.trim()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .take(maxInitials)
            .joinToString("") { it.first().uppercase() }
    }

    /**
     * A colour resource id, for ContextCompat.getColor or getColorStateList.
     */
    fun getColorFromStatus(status: String): Int {
        return when (status) {
            "accepted" -> R.color.successGreen
            "refused" -> R.color.md_red_500
            "waiting" -> R.color.md_deep_orange_400
            else -> R.color.darkTextColor
        }
    }

    /**
     * A string resource id.
     */
    fun getProperNameFromStatus(status: String): Int {
        return when (status) {
            "accepted" -> R.string.status_accepted
            "refused" -> R.string.status_refused
            "waiting" -> R.string.status_waiting
            "scanned" -> R.string.status_scanned
            else -> R.string.status_unknown
        }
    }

    /**
     * A string resource id, the chips' wording of [getProperNameFromStatus].
     */
    fun getProperNameFromStatusForChip(status: String): Int {
        return when (status) {
            "accepted" -> R.string.chip_status_accepted
            "refused" -> R.string.chip_status_refused
            "waiting" -> R.string.chip_status_waiting
            "scanned" -> R.string.chip_status_scanned
            else -> R.string.status_unknown
        }
    }

    fun formatDateFromMsTimestamp(milliseconds: Long, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(milliseconds))
    }

    /**
     * A field that the guest's data does not hold as such, for example the guest's e-mail shown as
     * the first field.
     */
    fun generateFakeField(id: Int, name: String, type: String, value: String): Field {
        return Field(
            id = id,
            name = name,
            mobileValue = arrayListOf(FieldValue(id, value)),
            type = type
        )
    }

    /**
     * A ticket's data is a two-character checksum followed by the barcode: it is valid when the
     * checksum equals the first two characters of the barcode's SHA-1 (upper-case hex). For example
     * "A9" + barcode is valid when sha1(barcode) starts with "A9". Data with no barcode after the
     * checksum is invalid.
     */
    fun isTicketChecksumValid(data: String): Boolean {
        if (data.length <= 2) return false
        val checksum = data.substring(0, 2)
        val barcode = data.substring(2)
        return HashUtils.sha1(barcode).startsWith(checksum)
    }
}
