/*
 * Handles a dialog button press by dispatching on an action code fixed at construction: request
 * permissions, copy a string to the clipboard, or switch the camera preview resolution. The public
 * constructors fix how data is typed. The Serializable one takes a caller-chosen action, while the
 * size-list one always uses action 2, which lands in the resolution branch. onClick casts data
 * back according to action, so the action code and the kind of data must agree.
 */
package app.handlers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.kyeo.pureview.MainActivity
import com.kyeo.pureview.R
import com.serenegiant.usb.Size
import java.io.Serializable

/**
 * 对话框点击监听,按 [action] 选择行为:
 *   - action=0:请求权限(data=权限列表)
 *   - action=1:复制授权指纹(data=指纹字符串)到剪贴板
 *   - 其他:切换分辨率(data=可选尺寸列表,which=选中项)
 */
class DialogClickListener private constructor(
    private val action: Int, // 0=权限请求, 1=复制授权指纹, other=切换分辨率
    private val activity: MainActivity,
    private val data: Any?
) : DialogInterface.OnClickListener {

    constructor(activity: MainActivity, data: Serializable, action: Int) : this(action, activity, data)

    /**
     * Action 2 is neither 0 nor 1, so this path always reaches the resolution branch. For example,
     * with sizes [640x480, 1280x720] and which=1, 1280x720 is selected.
     */
    constructor(sizes: List<Size>, activity: MainActivity) : this(2, activity, sizes)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> ActivityCompat.requestPermissions(
                activity,
                (data as List<String>).toTypedArray(),
                MainActivity.PERMISSION_REQUEST
            )
            1 -> {
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("fingerprint", data as String))
                Toast.makeText(activity, R.string.activate_copied, Toast.LENGTH_SHORT).show()
            }
            else -> {
                val sizes = data as List<Size>
                // which is the index of the tapped list item, so sizes must be in the same order
                // as the dialog's items. An out-of-range index throws before the preview is
                // touched.
                val selectedSize = sizes[which]
                val cameraManager = activity.cameraManager
                val helper = cameraManager.cameraHelper
                // With no camera helper the tap does nothing.
                if (helper != null) {
                    try {
                        // 切分辨率:先停止预览,设置新尺寸后再重新开始预览
                        cameraManager.stopPreview()
                        helper.setPreviewSize(selectedSize)
                        // Reached only after setPreviewSize returns without throwing, so the flag
                        // marks a size that was actually applied.
                        cameraManager.preferredSizeSet = true
                        cameraManager.startPreview()
                    } catch (e: Exception) {
                        // Any exception from the stop/set/start sequence is reported through
                        // statusListener instead of escaping onClick. A null message is replaced
                        // with fixed text.
                        cameraManager.statusListener.invoke(e.message ?: "setPreviewSize failed")
                    }
                }
            }
        }
    }
}
