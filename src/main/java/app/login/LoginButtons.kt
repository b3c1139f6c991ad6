/*
 * Shows and spaces the login view's id, Facebook and Google buttons. showButtons collects the
 * requested buttons that exist, in that fixed order, and then positionButtons spaces them evenly
 * down the login background on the UI thread.
 */
package app.login

import android.util.Log
import android.view.View
import android.widget.Button
import app.base.BaseActivity
import com.taldador.onesdk.view.login.oneSDKLoginView

fun positionButtons(button_count: Int, temp_views: ArrayList<*>) {
    for (i in 1..button_count) {
        val b = temp_views[i - 1] as Button
        b.visibility = View.VISIBLE
        // The Int height is divided into button_count + 1 gaps using integer division; for
        // example, a height of 400 with two buttons gives 133, so y is 109.5 and 242.5.
        b.y = oneSDKLoginView.instance!!.loginBg!!.height / (button_count + 1) * i - 23.5f
    }
}

fun showButtons(is_id_show: Boolean, is_facebook_show: Boolean, is_google_show: Boolean) {
    // With no login view instance, nothing is shown.
    if (oneSDKLoginView.instance == null) {
        return
    }
    val temp_views = ArrayList<Button>()
    if (is_id_show) {
        if (oneSDKLoginView.instance!!.idBtn != null) {
            temp_views.add(oneSDKLoginView.instance!!.idBtn!!)
        }
    }
    if (is_facebook_show) {
        if (oneSDKLoginView.instance!!.facebookBtn != null) {
            temp_views.add(oneSDKLoginView.instance!!.facebookBtn!!)
        }
    }
    if (is_google_show) {
        if (oneSDKLoginView.instance!!.googleBtn != null) {
            temp_views.add(oneSDKLoginView.instance!!.googleBtn!!)
        }
    }
    val button_count = temp_views.size
    Log.d(BaseActivity.logTag, "length is $button_count")
    if (button_count <= 3) {
        // Changes to views are posted to the UI thread.
        oneSDKLoginView.instance!!.runOnUiThread { positionButtons(button_count, temp_views) }
    }
}
