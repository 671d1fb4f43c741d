// Stand-in for the host runtime (no registry serves it): only what this project calls.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/** The host's Android side: its context and activity, permissions, and activity results. */
object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null
    private val activityResultListeners = ArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

    /** The host's part: hands over its application context and current activity. */
    fun attach(context: Context?, activity: Activity?) {
        appContext = context
        uniActivity = activity
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    fun checkSystemPermissionGranted(context: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Answers from the current grant state: success(true, granted) when all are granted, else fail(false, granted). */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit,
    ) {
        val granted = UTSArray<String>()
        permissions.filterTo(granted) { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (granted.size == permissions.size) success(true, granted) else fail(false, granted)
    }

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(callback)
    }

    fun offAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.remove(callback)
    }

    /** The host's part: called from its activity's onActivityResult. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }
}
