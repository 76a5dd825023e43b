/*
 * Handles taps on the main screen's menu buttons and picks a branch by the action code fixed at
 * construction. Code 0 starts or stops a loopback that reads 16-bit stereo PCM from the first USB
 * audio input and writes it to an AudioTrack on a background thread. The recorder, track, thread
 * and isRunning flag live on the activity's audioPlayer, and that flag also ends the copy loop.
 * Code 1 shows a camera resolution picker, code 2 toggles the menu panel, and codes 3 to 7 build
 * activation, about, feedback, update-check and usage dialogs in code, each hiding the menu panel.
 * Any other code toggles a full panel mode and restores the earlier panel visibility on close.
 */
package app.handlers

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.kyeo.pureview.MainActivity
import com.kyeo.pureview.R
import com.serenegiant.usb.Size

import app.diagnostic.DiagnosticReport
import app.diagnostic.UsbCameraInfo
import app.license.LicenseManager
import app.usb.UsbAudioBridge
import concurrent.Tasks

/**
 * Each button gets its own instance, and action selects what onClick does. The instance holds a
 * reference to the activity for as long as the view keeps the listener.
 */
class MenuClickListener(
    private val activity: MainActivity,
    private val action: Int,
) : View.OnClickListener {
    /**
     * Runs on the UI thread. Branches 3 to 7 and the other-code branch hide menuPanel, while
     * branches 0 and 1 leave it as it is.
     */
    override fun onClick(v: View) {
        when (action) {
            // Audio toggle. If running, it stops and resets the label; otherwise it finds a USB
            // input, picks a sample rate, starts the copy thread and switches the label to the
            // stop text.
            0 -> {
                val audioPlayer = activity.audioPlayer
                // isRunning serves both as the button state and as the copy thread's loop
                // condition.
                if (audioPlayer.isRunning) {
                    audioPlayer.stop()
                    activity.binding.audioButton.text =
                        activity.getString(R.string.btn_audio_start)
                    Toast.makeText(activity, R.string.audio_stopped, Toast.LENGTH_SHORT).show()
                } else {
                    if (!audioPlayer.isRunning) {
                        // GET_DEVICES_INPUTS limits getDevices to capture endpoints, so only USB
                        // inputs can match the filter below.
                        val audioManager = audioPlayer.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // First USB audio input: device, headset or accessory
                        val inputDevice = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { info ->
                            info.type == AudioDeviceInfo.TYPE_USB_DEVICE
                                || info.type == AudioDeviceInfo.TYPE_USB_HEADSET
                                || info.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
                        }
                        // With no USB input the method returns before touching the label or
                        // isRunning, so the next tap starts the whole probe again.
                        if (inputDevice == null) {
                            Log.i("UsbAudioPlayer", "no USB audio input device")
                            Toast.makeText(activity, R.string.audio_no_device, Toast.LENGTH_LONG).show()
                            return
                        }
                        // Use the first sample rate for which both recorder and track initialize
                        for (rate in UsbAudioBridge.SAMPLE_RATES) {
                            val record = try {
                                // getMinBufferSize returns zero or a negative error code when the
                                // rate and format are unsupported, so only a positive size goes on
                                // to build a recorder.
                                val minBufferSize = AudioRecord.getMinBufferSize(
                                    rate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                                )
                                if (minBufferSize > 0) {
                                    // The record buffer is four times the minimum. For example, a
                                    // minimum of 3840 bytes gives a 15360-byte buffer, which
                                    // leaves slack if the copy thread reads late.
                                    val candidate = AudioRecord(
                                        MediaRecorder.AudioSource.DEFAULT,
                                        rate,
                                        AudioFormat.CHANNEL_IN_STEREO,
                                        AudioFormat.ENCODING_PCM_16BIT,
                                        minBufferSize * 4,
                                    )
                                    // The constructor can return an object that is not
                                    // initialized, and that object must be released to free its
                                    // native side. The preferred device is set only on success, so
                                    // capture is routed from the USB input found above.
                                    if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                                        candidate.setPreferredDevice(inputDevice)
                                        candidate
                                    } else {
                                        candidate.release()
                                        null
                                    }
                                } else {
                                    null
                                }
                            } catch (e: Exception) { null }
                            if (record == null) continue

                            // The playback side uses the same rate, stereo layout and 16-bit
                            // encoding as capture, so the bytes can be copied across unchanged.
                            val track = try {
                                val minBufferSize = AudioTrack.getMinBufferSize(
                                    rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                                )
                                if (minBufferSize <= 0) {
                                    null
                                } else {
                                    val attributes = AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build()
                                    val format = AudioFormat.Builder()
                                        .setSampleRate(rate)
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                        .build()
                                    // Uses the same four-times-minimum buffer in streaming mode.
                                    // Session id 0 asks AudioTrack to generate a new session.
                                    val candidate = AudioTrack(
                                        attributes, format, minBufferSize * 4, AudioTrack.MODE_STREAM, 0,
                                    )
                                    if (candidate.state != AudioTrack.STATE_INITIALIZED) {
                                        candidate.release()
                                        null
                                    } else {
                                        candidate
                                    }
                                }
                            } catch (e: Exception) { null }
                            // If the track fails, the recorder already built for this rate is
                            // released before the next rate is tried, so recorders do not pile up
                            // across iterations.
                            if (track == null) {
                                record.release()
                                continue
                            }
                            // Storing the pair on audioPlayer makes it reachable from the stop
                            // path. The break keeps the first working rate.
                            audioPlayer.recorder = record
                            audioPlayer.player = track
                            break
                        }
                        // The pair is read back from audioPlayer after the loop. If either is
                        // null, the same no-device toast is shown and the label stays unchanged.
                        val record = audioPlayer.recorder
                        val track = audioPlayer.player
                        if (record == null || track == null) {
                            Toast.makeText(activity, R.string.audio_no_device, Toast.LENGTH_LONG).show()
                            return
                        }
                        // isRunning is set before the thread exists, so the loop condition is
                        // already true on its first check. Recording and playback are started here
                        // on the UI thread before any read happens.
                        audioPlayer.isRunning = true
                        record.startRecording()
                        track.play()
                        // Copies captured PCM from the USB input to the output track while running
                        val thread = Thread {
                            // The copy buffer uses the plain minimum size, a quarter of the record
                            // buffer, so each read passes on at most that many bytes, for example
                            // 3840.
                            val buffer = ByteArray(
                                AudioRecord.getMinBufferSize(
                                    record.sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                                ),
                            )
                            while (audioPlayer.isRunning) {
                                // read blocks until data arrives, and results of zero or less are
                                // skipped. isRunning is checked only between reads, so a stop
                                // takes effect once the current read returns.
                                val read = record.read(buffer, 0, buffer.size)
                                if (read > 0) track.write(buffer, 0, read)
                            }
                        }
                        // The thread is kept on audioPlayer so code outside this method can reach
                        // it.
                        thread.name = "uac-bridge"
                        audioPlayer.thread = thread
                        thread.start()
                        Log.i("UsbAudioPlayer", "audio bridge started, sampleRate=" + audioPlayer.recorder?.sampleRate)
                    }
                    // This point is reached only after a successful start, because every failure
                    // above returns first.
                    activity.binding.audioButton.text =
                        activity.getString(R.string.btn_audio_stop)
                    Toast.makeText(activity, R.string.audio_started, Toast.LENGTH_SHORT).show()
                }
            }
            // Resolution picker built from the camera helper's supported sizes.
            1 -> {
                val cameraManager = activity.cameraManager
                val helper = cameraManager.cameraHelper
                // A missing helper, a null list or an exception all become an empty list, which
                // shows the "none" message instead of the picker.
                val sizes = helper?.let {
                    try { it.getSupportedSizeList() ?: emptyList() } catch (e: Exception) { emptyList() }
                } ?: emptyList()

                if (sizes.isEmpty()) {
                    AlertDialog.Builder(activity)
                        .setMessage(R.string.resolution_none)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                } else {
                    // Labels such as "1920x1080" share indexes with sizes, and that list goes to
                    // DialogClickListener together with the activity.
                    val labels: Array<CharSequence> = sizes.map<Size, CharSequence> { s -> "${s.width}x${s.height}" }.toTypedArray()
                   AlertDialog.Builder(activity)
                        .setTitle(R.string.btn_resolution)
                        .setItems(labels, DialogClickListener(sizes, activity))
                        .show()
                }
            }
            2 -> {
                // Anything other than VISIBLE, including INVISIBLE, counts as hidden, so a tap
                // makes the panel visible.
                val visible = activity.binding.menuPanel.visibility == View.VISIBLE
                activity.binding.menuPanel.visibility = if (visible) View.GONE else View.VISIBLE
            }
            3 -> {
                // Compares the installer package name with one fixed value. A null name or an
                // exception both yield false, which leads to the activation dialog.
                val isStoreInstall = try {
                    val installer = activity.packageManager.getInstallerPackageName(activity.packageName)
                    installer == "com.android.vending"
                } catch (e: Exception) { false }

                if (isStoreInstall) {
                    // Store installs get a purchase prompt, and its confirm button goes to
                    // DialogActionListener with code 2.
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.iap_purchase_title)
                        .setMessage(R.string.iap_purchase_msg)
                        .setPositiveButton(
                            R.string.iap_purchase_btn,
                            DialogActionListener(
                                activity,
                                2,
                            ),
                        )
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                } else {
                    // The device id is shown in a bold, selectable box. The verify button uses
                    // DialogActionListener with code 1, and the copy button passes the same id to
                    // DialogClickListener with code 1.
                    val fp = LicenseManager.deviceId()
                    val container = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(48, 32, 48, 16)
                    }
                    container.addView(TextView(activity).apply {
                        text = activity.getString(R.string.activate_fp_hint)
                        textSize = 13f
                        setPadding(0, 0, 0, 24)
                    })
                    container.addView(TextView(activity).apply {
                        text = fp
                        textSize = 18f
                        setTypeface(typeface, Typeface.BOLD)
                        setPadding(24, 24, 24, 24)
                        // The ARGB literals are Long values above Int range in Kotlin, so toInt
                        // turns them into the signed Int color the view expects.
                        setBackground(android.graphics.drawable.ColorDrawable(0xFF1F2937.toInt()))
                        setTextColor(0xFFE5E7EB.toInt())
                        gravity = Gravity.CENTER
                        setTextIsSelectable(true)
                    })
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.activate_title)
                        .setView(container)
                        .setPositiveButton(R.string.activate_verify, DialogActionListener(activity, 1))
                        .setNeutralButton(R.string.activate_copy_fp, DialogClickListener(activity, fp, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
                // The menu is hidden in both branches right after the dialog is shown.
                activity.binding.menuPanel.visibility = View.GONE
            }
            4 -> {
                val container = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(48, 32, 48, 32)
                }

                // Converts 200 dp to pixels with truncation. At a density of 2.0 the image is 400
                // px square and the margin below is 24 px.
                val qrSize = (200 * activity.resources.displayMetrics.density).toInt()
                val qrDrawable = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_wechat_qrcode)
                container.addView(ImageView(activity).apply {
                    setImageDrawable(qrDrawable)
                    layoutParams = LinearLayout.LayoutParams(qrSize, qrSize).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        bottomMargin = (12 * activity.resources.displayMetrics.density).toInt()
                    }
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // A long press on the image goes to LongClickHandler with code 0.
                    setOnLongClickListener(LongClickHandler(activity, 0))
                })

                container.addView(TextView(activity).apply {
                    // The hint string is formatted with another resource string as its argument.
                    text = activity.getString(R.string.about_wechat_hint, activity.getString(R.string.about_wechat_name))
                    textSize = 13f
                    gravity = Gravity.CENTER
                    setTextColor(0xFF6B7280.toInt())
                    setPadding(0, 0, 0, 24)
                })

                // versionName can be null. Both a null name and a failed lookup show "?".
                val ver = try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "?" } catch (e: Exception) { "?" }
                val aboutText = activity.getString(R.string.about_content, ver)
                container.addView(TextView(activity).apply {
                    text = aboutText
                    textSize = 13f
                    setLineSpacing(0f, 1.4f)
                    setPadding(0, 0, 0, 0)
                })

                // The ScrollView keeps the whole about text reachable when it is taller than the
                // dialog.
                val scroll = ScrollView(activity).apply { addView(container) }

                AlertDialog.Builder(activity)
                    .setTitle(R.string.about_title)
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                // Hides the menu after the about dialog opens, as the other dialog branches do.
                activity.binding.menuPanel.visibility = View.GONE
            }
            5 -> {
                // Each matching camera's IDs are formatted as four-digit lower-case hex, for
                // example vendorId 255 becomes "0x00ff". A failing getInterface counts as no match
                // rather than ending the scan.
                val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
                // UVC devices report the video class (14) on the device or on one of its interfaces
                val uvcDevices = usbManager.deviceList.values.filter { device ->
                    device.deviceClass == UsbConstants.USB_CLASS_VIDEO
                        || (0 until device.interfaceCount).any { i ->
                            try { device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO } catch (e: Exception) { false }
                        }
                }.map { uc ->
                    UsbCameraInfo(
                        vendorId = "0x%04x".format(uc.vendorId),
                        productId = "0x%04x".format(uc.productId),
                        deviceName = uc.deviceName,
                    )
                }
                val pm = activity.packageManager
                // Without the USB host feature, the conclusion is the no-host message whatever
                // devices are listed.
                val usbHost = pm.hasSystemFeature("android.hardware.usb.host")
                // The conclusion is the first case that matches: no host, then no UVC device, then
                // a hardware name containing one of the listed substrings, else good. So host
                // present, one camera and a matching hardware name give the warning. device, soc
                // and apiLevel are not passed here, so DiagnosticReport supplies them itself.
                val report = DiagnosticReport(
                    appVersion = try { pm.getPackageInfo(activity.packageName, 0).versionName ?: "" } catch (e: Exception) { "" },
                    usbHost = usbHost,
                    uvcDevices = uvcDevices,
                    conclusion = when {
                        !usbHost -> activity.getString(R.string.diag_result_no_usb_host)
                        uvcDevices.isEmpty() -> activity.getString(R.string.diag_result_no_uvc)
                        // Lowercasing Build.HARDWARE makes this a case-insensitive substring
                        // match.
                        listOf("sm6225", "mt67", "sp9832", "rk3").any { Build.HARDWARE.lowercase().contains(it) } -> activity.getString(R.string.diag_result_soc_warning)
                        else -> activity.getString(R.string.diag_result_good)
                    },
                )

                // Short helper that keeps the table rows readable.
                val s: (Int) -> String = { id -> activity.getString(id) }
                // Builds a Markdown table with one row per field and localized labels taken from
                // resources.
                val reportText = buildString {
                    appendLine("## ${s(R.string.diag_report_title)}")
                    appendLine()
                    appendLine("| ${s(R.string.diag_col_item)} | ${s(R.string.diag_col_value)} |")
                    appendLine("|------|-----|")
                    appendLine("| ${s(R.string.diag_device)} | ${report.device} |")
                    appendLine("| SoC  | ${report.soc} |")
                    appendLine("| Android | API ${report.apiLevel} |")
                    appendLine("| ${s(R.string.diag_app_version)} | ${report.appVersion} |")
                    appendLine("| USB Host | ${report.usbHost} |")
                    appendLine("| ${s(R.string.diag_uvc_count)} | ${report.uvcDevices.size} |")
                    // With no devices a single placeholder row appears. Otherwise there is one row
                    // per device, numbered from 1, so two cameras give "#1" and "#2".
                    if (report.uvcDevices.isEmpty()) {
                        appendLine("| ${s(R.string.diag_connected_usb)} | ${s(R.string.diag_no_uvc_found)} |")
                    }
                    report.uvcDevices.forEachIndexed { i, uvc ->
                        appendLine("| ${s(R.string.diag_card)} #${i + 1} | ${uvc.vendorId}:${uvc.productId} |")
                    }
                    appendLine("| ${s(R.string.diag_conclusion)} | ${report.conclusion} |")
                }

                val root = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(48, 24, 48, 24)
                }

                // Report preview
                root.addView(TextView(activity).apply {
                    // The preview shows the text built above, but the submit listener receives the
                    // report object, not this string.
                    text = activity.getString(R.string.feedback_device_info) + "\n\n" + reportText
                    textSize = 11f
                    setPadding(16, 16, 16, 16)
                    setBackground(android.graphics.drawable.ColorDrawable(0xFF1F2937.toInt()))
                    setTextColor(0xFFE5E7EB.toInt())
                    setTypeface(Typeface.MONOSPACE, Typeface.NORMAL)
                })

                root.addView(TextView(activity).apply {
                    text = activity.getString(R.string.feedback_input_hint)
                    textSize = 13f
                    setPadding(0, 24, 0, 8)
                })
                // Both input fields are handed to FeedbackSubmitListener, which reads them only
                // when submit is tapped.
                val issueInput = EditText(activity).apply {
                    hint = activity.getString(R.string.feedback_input_placeholder)
                    minLines = 4
                    gravity = Gravity.TOP
                    setPadding(16, 16, 16, 16)
                }
                root.addView(issueInput)

                val contactInput = EditText(activity).apply {
                    hint = activity.getString(R.string.feedback_contact_placeholder)
                    minLines = 1
                    gravity = Gravity.TOP
                    setPadding(16, 16, 16, 16)
                }
                root.addView(contactInput)

                val scroll = ScrollView(activity).apply { addView(root) }

                // Cancel passes null, so tapping it only closes the dialog.
                AlertDialog.Builder(activity)
                    .setTitle(R.string.feedback_title)
                    .setView(scroll)
                    .setPositiveButton(R.string.feedback_submit, FeedbackSubmitListener(issueInput, activity, contactInput, report))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                activity.binding.menuPanel.visibility = View.GONE
            }
            6 -> {
                // The toast appears before the check is handed off, and the menu is hidden without
                // waiting for any result.
                Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show()
                // Launches an ActivityTask built from the activity and code 2 in a new task scope.
                Tasks.launch(Tasks.newScope(), ActivityTask(activity, 2))
                activity.binding.menuPanel.visibility = View.GONE
            }
            7 -> {
                // Usage dialog, using the same scrollable text pattern as the about dialog.
                val container = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(48, 32, 48, 32)
                }
                container.addView(TextView(activity).apply {
                    text = activity.getString(R.string.usage_content)
                    textSize = 13f
                    setLineSpacing(0f, 1.4f)
                })
                val scroll = ScrollView(activity).apply { addView(container) }
                AlertDialog.Builder(activity)
                    .setTitle(R.string.usage_title)
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                activity.binding.menuPanel.visibility = View.GONE
            }
            else -> {
                // panelOpen flips on every tap of this button.
                val shouldShow = !activity.panelOpen
                activity.panelOpen = shouldShow
                if (shouldShow) {
                    // panelWasVisible must be captured before subPanel is set to GONE on the next
                    // line. For example, a visible sub panel is hidden on open and shown again on
                    // close.
                    activity.panelWasVisible = activity.binding.subPanel.visibility == View.VISIBLE
                    activity.binding.subPanel.visibility = View.GONE
                    activity.binding.controlsBar.visibility = View.GONE
                    activity.binding.previewBar.visibility = View.GONE
                    activity.binding.menuPanel.visibility = View.GONE
                    // applyPanelState runs after the visibility changes, with true on open and
                    // false on close.
                    activity.applyPanelState(true)
                } else {
                    activity.binding.subPanel.visibility =
                        if (activity.panelWasVisible) View.VISIBLE else View.GONE
                    // On close, the controls and preview bars always return to VISIBLE. Only
                    // subPanel depends on the saved state, and menuPanel stays hidden.
                    activity.binding.controlsBar.visibility = View.VISIBLE
                    activity.binding.previewBar.visibility = View.VISIBLE
                    activity.applyPanelState(false)
                }
            }
        }
    }
}
