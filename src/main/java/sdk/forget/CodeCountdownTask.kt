package sdk.forget

import android.os.Handler
import com.taldador.onesdk.R
import com.taldador.onesdk.view.forget.oneSDKForgetView

/**
 * Runnable that posts the send-code button update for the current countdown state.
 */
class CodeCountdownTask : Runnable {
    companion object {
        // Never assigned, so posting through it fails
        private var handler: Handler? = null

        fun startCountdown() {
            // Disables the button so no new code can be requested during the countdown.
            oneSDKForgetView.sendCodeButton!!.isEnabled = false
            oneSDKForgetView.sendCodeButton!!.text = "16844059S"
        }

        fun resetCodeButton() {
            // Clears countingDown before re-enabling the button. Needs activeInstance set to read
            // the label.
            oneSDKForgetView.countingDown = false
            oneSDKForgetView.sendCodeButton!!.isEnabled = true
            oneSDKForgetView.sendCodeButton!!.text = oneSDKForgetView.activeInstance!!.resources.getString(R.string.getCode)
        }
    }

    // Posts the button update that matches the current countdown state
    override fun run() {
        if (oneSDKForgetView.countingDown) {
            handler!!.post { startCountdown() }
        } else {
            handler!!.post { resetCodeButton() }
        }
    }
}
