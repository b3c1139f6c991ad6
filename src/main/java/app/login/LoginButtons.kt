package app.login

import android.util.Log
import android.view.View
import android.widget.Button
import app.base.BaseActivity
import com.taldador.onesdk.view.login.oneSDKLoginView

/**
 * temp_views must hold at least button_count Buttons. Height 600 with two buttons gives 600/3 =
 * 200 (integer division), so y = 176.5 and 376.5.
 */
fun positionButtons(button_count: Int, temp_views: ArrayList<*>) {
    for (i in 1..button_count) {
        val b = temp_views[i - 1] as Button
        b.visibility = View.VISIBLE
        val loading_view_y = oneSDKLoginView.instance!!.loginBgView!!.height / (button_count + 1) * i - 23.5f
        b.y = loading_view_y
    }
}

fun showButtons(is_id_show: Boolean, is_facebook_show: Boolean, is_google_show: Boolean) {
    if (oneSDKLoginView.instance == null) {
        return
    }
    val temp_views = ArrayList<Button>()
    temp_views.clear()
    if (is_id_show) {
        if (oneSDKLoginView.instance!!.idButton != null) {
            temp_views.add(oneSDKLoginView.instance!!.idButton!!)
        }
    }
    if (is_facebook_show) {
        if (oneSDKLoginView.instance!!.facebookButton != null) {
            temp_views.add(oneSDKLoginView.instance!!.facebookButton!!)
        }
    }
    if (is_google_show) {
        if (oneSDKLoginView.instance!!.googleButton != null) {
            temp_views.add(oneSDKLoginView.instance!!.googleButton!!)
        }
    }
    val button_count = temp_views.size
    Log.d(BaseActivity.TAG, "length is $button_count")
    // With zero buttons the range is empty. With more than three, the buttons are not positioned
    // at all.
    if (button_count <= 3) {
        // Moving the views is done on the UI thread.
        oneSDKLoginView.instance!!.runOnUiThread { positionButtons(button_count, temp_views) }
    }
}

/** The name the callers reach these functions under. */
object LoginButtons {
    fun showButtons(is_id_show: Boolean, is_facebook_show: Boolean, is_google_show: Boolean) =
        app.login.showButtons(is_id_show, is_facebook_show, is_google_show)
}
