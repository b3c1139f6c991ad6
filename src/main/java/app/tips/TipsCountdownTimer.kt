/*
 * Counts down 15 seconds, relabelling the dimmed delete button each second with the view's
 * countdownSeconds, which it then decrements. When time is up, it resets the counter to 15 and
 * re-enables the button at full opacity.
 */
package app.tips

import android.os.CountDownTimer
import com.taldador.onesdk.R
import com.taldador.onesdk.view.showTips.oneSDKEliminateTipsView

class TipsCountdownTimer(val tipsView: oneSDKEliminateTipsView) : CountDownTimer(15000, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        tipsView.confirmButton!!.text = "Delete(${tipsView.countdownSeconds}S)"
        tipsView.confirmButton!!.alpha = 0.5f
        tipsView.countdownSeconds--
    }

    override fun onFinish() {
        tipsView.countdownSeconds = 15
        tipsView.confirmButton!!.alpha = 1.0f
        tipsView.confirmButton!!.isEnabled = true
        tipsView.confirmButton!!.setText(R.string.Delete)
    }
}
