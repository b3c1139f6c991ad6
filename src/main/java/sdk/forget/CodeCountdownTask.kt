package sdk.forget

import android.os.Handler
import android.os.Looper
import com.taldador.onesdk.R
import com.taldador.onesdk.view.forget.oneSDKForgetView

/**
 * Runnable that posts the send-code button update for the current countdown state. Each update
 * shows the count and runs the task again a second later; at 0 the button is reset.
 */
class CodeCountdownTask : Runnable {
    companion object {
        // Runs the button updates on the main thread.
        private val handler = Handler(Looper.getMainLooper())

        fun startCountdown() {
            // Disables the button so no new code can be requested during the countdown.
            oneSDKForgetView.sendCodeButton!!.isEnabled = false
            oneSDKForgetView.sendCodeButton!!.text = "${oneSDKForgetView.countdownSeconds}S"
            oneSDKForgetView.countdownSeconds--
            handler.postDelayed(CodeCountdownTask(), 1000)
        }

        fun resetCodeButton() {
            // Clears countingDown and restores the count before re-enabling the button. The label is
            // read through the button, so a closed screen does not stop the reset.
            oneSDKForgetView.countingDown = false
            oneSDKForgetView.countdownSeconds = 30
            oneSDKForgetView.sendCodeButton!!.isEnabled = true
            oneSDKForgetView.sendCodeButton!!.text = oneSDKForgetView.sendCodeButton!!.resources.getString(R.string.getCode)
        }
    }

    // Posts the button update that matches the current countdown state
    override fun run() {
        if (oneSDKForgetView.countingDown && oneSDKForgetView.countdownSeconds > 0) {
            handler.post { startCountdown() }
        } else {
            handler.post { resetCodeButton() }
        }
    }
}
