/*
 * Shows a back-camera preview that reads QR codes and passes the first decoded value of each
 * detection batch to a registered ScanCallback. The init block wires the surface callback, the
 * QR-only detector and its processor. surfaceCreated then builds and starts the CameraSource on
 * the holder and sizes the view to the preview's aspect ratio, or collapses it to zero size when
 * the camera permission is missing. While the view is collapsed, isHide suppresses callbacks. The
 * torch is toggled by reaching the Camera inside CameraSource through reflection, and beep plays
 * one sound per DecoderResult status through a single reused MediaPlayer slot.
 */
package com.alsalio.invitation.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Camera.Parameters.FLASH_MODE_OFF
import android.hardware.Camera.Parameters.FLASH_MODE_TORCH
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.alsalio.invitation.R
import com.alsalio.invitation.models.enums.DecoderResult
import java.lang.reflect.Field

class ScanView(context: Context, attrs: AttributeSet) : SurfaceView(context, attrs),
    SurfaceHolder.Callback {

    private val barcodeDetector: BarcodeDetector
    private var cameraSource: CameraSource? = null
    /**
     * Tracks whether the torch is on; flashOnButton flips it only after the camera accepts the new
     * parameters, and surfaceDestroyed resets it.
     */
    var flashMode = false
    /**
     * True while hide has collapsed the view to 0x0; detections are ignored in that state, and
     * show clears it.
     */
    private var isHide = false
    /**
     * Pixel size that show applies, computed in surfaceCreated from the surface width and the
     * preview aspect ratio.
     */
    private var scanHeight = 0
    private var scanWidth = 0
    /**
     * Holds at most one player; beep releases the current one before it creates the next.
     */
    private var mediaPlayer: MediaPlayer? = null

    // callback
    private var scanCallback: ScanCallback? = null

    init {
        holder.addCallback(this)

        // detecteur des code
        barcodeDetector = BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()


        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {

            override fun release() {
            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val qrcodes: SparseArray<Barcode> = detections.detectedItems
                // Only the first detected code is reported, and nothing is sent while no callback
                // is set or the view is hidden.
                if (qrcodes.size() != 0 && scanCallback != null && !isHide) {
                    scanCallback!!.scanResult(qrcodes.valueAt(0).displayValue)
                }
            }
        })

        mediaPlayer = MediaPlayer.create(context, R.raw.sound_success)
    }

    /**
     * Without camera permission the view collapses and no CameraSource is built or started.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            hide()
            return
        }
        try {
            cameraSource = CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .build()
            cameraSource!!.start(holder)
            scanWidth = holder.surfaceFrame.width()
            // Height keeps the preview ratio at full surface width, with the preview's width taken
            // as the long side: a 1280x720 preview on a 1080-pixel-wide surface gives
            // 1280/720*1080 = 1920.
            scanHeight =
                (cameraSource!!.previewSize.width.toDouble() / cameraSource!!.previewSize.height.toDouble()*holder.surfaceFrame.width()).toInt()
            show()
        } catch (error: Exception) {
            // On failure show is never reached, so the view keeps its current size, isHide is
            // unchanged and the user only sees a short toast.
            error.printStackTrace()
            Toast.makeText(
                context,
                context.getString(R.string.camera_disruption_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    /**
     * The stopped CameraSource stays referenced; the next surfaceCreated replaces it with a new
     * one.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (cameraSource != null) {
            cameraSource!!.stop()
            // Stopping turns the torch off.
            flashMode = false
        }
    }

    fun setScanCallback(scanCallback: ScanCallback) {
        this.scanCallback = scanCallback
    }

    private fun show() {
        val param = layoutParams
        param.width = scanWidth
        param.height = scanHeight
        layoutParams = param
        isHide = false
    }

    private fun hide() {
        if (!isHide) {
            val param = layoutParams
            param.width = 0
            param.height = 0
            layoutParams = param
            isHide = true
        }
    }

    /**
     * Flash On and Off
     *
     * @return true -> FlashModeOn,  false -> FlashModeOff
     */
    fun flashOnButton(): Boolean {
        // Returns the new torch state, or false when there is no camera yet or setting the
        // parameters throws; in those cases flashMode is left as it was.
        if (cameraSource != null) {
            val camera = getCamera(cameraSource!!)
            if (camera != null) {
                try {
                    val param = camera.parameters
                    param.flashMode = if (!flashMode) FLASH_MODE_TORCH else FLASH_MODE_OFF
                    camera.parameters = param
                    flashMode = !flashMode
                    return flashMode
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        return false
    }

    /**
     * Get the camera instance used by the camera source, through reflection
     *
     * @return Camera, or null if not found
     */
    private fun getCamera(cameraSource: CameraSource): Camera? {
        val declaredFields: Array<Field> = CameraSource::class.java.getDeclaredFields()
        for (field in declaredFields) {
            // Takes the first declared field whose type is Camera, and the loop ends after it even
            // if reading fails. The result is null then, and also null when that field holds no
            // opened camera yet.
            if (field.getType() === Camera::class.java) {
                field.setAccessible(true)
                try {
                    return field.get(cameraSource) as Camera?

                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
                break
            }
        }
        return null
    }

    fun beep(status: Int) {
        // The previous sound is stopped and released first, so only one player is live; a status
        // that matches no branch leaves no player.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null

        when (status) {
            DecoderResult.DecodeSuccess -> {
                mediaPlayer = MediaPlayer.create(context, R.raw.sound_success)
                mediaPlayer!!.start()
            }
            DecoderResult.DecodeError -> {
                mediaPlayer = MediaPlayer.create(context, R.raw.sound_error)
                mediaPlayer!!.start()
            }
            DecoderResult.DecodeWarning -> {
                mediaPlayer = MediaPlayer.create(context, R.raw.sound_warning)
                mediaPlayer!!.start()
            }
            // Both pass statuses reuse the success sound.
            DecoderResult.DecodeAddPass -> {
                mediaPlayer = MediaPlayer.create(context, R.raw.sound_success)
                mediaPlayer!!.start()
            }
            DecoderResult.DecodeFinishAddPass -> {
                mediaPlayer = MediaPlayer.create(context, R.raw.sound_success)
                mediaPlayer!!.start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // The sound player goes with the view.
        mediaPlayer?.release()
        // Clearing the reference lets a later beep skip stop and release on a player that is
        // already released.
        mediaPlayer = null
        super.onDetachedFromWindow()
    }

    interface ScanCallback {
        fun scanResult(result: String)
    }

}
