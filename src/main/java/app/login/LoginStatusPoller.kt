package app.login

import app.config.SdkConfig
import app.context.ActivityFinisher
import app.context.ContextHolder
import app.util.SdkUtils
import com.taldador.onesdk.view.login.oneSDKAutoLoginView
import java.util.TimerTask

// Checks once a second until the auto-login result is known, then stops the view's timer and task
// and either continues the auto login or clears the saved account data.
class LoginStatusPoller(val loginView: oneSDKAutoLoginView) : TimerTask() {
    override fun run() {
        // The loop stays inside a single run() call and checks once a second until a result
        // arrives or the view, when destroyed, drops its timer; an interrupted sleep is swallowed
        // and the check repeats.
        while (loginView.timer != null) {
            loginView.scheduled = true
            try {
                Thread.sleep(1000)
                val provider = SdkConfig.provider
                if (provider.getService().autoLoginResult.isEmpty() || loginView.timer == null) continue

                // `scheduled` stays true only while waiting; it is cleared once a result is known.
                loginView.scheduled = false
                // Each handle is set to null after it is cancelled, so later null checks see it as
                // gone.
                if (loginView.timer != null) {
                    loginView.timer!!.cancel()
                    loginView.timer = null
                }
                if (loginView.loginTask != null) {
                    loginView.loginTask!!.cancel()
                    loginView.loginTask = null
                }
                if (provider.getService().autoLoginSuccess) {
                    oneSDKAutoLoginView.startAutoLogin(loginView.accessToken, loginView.account)
                } else {
                    // With no app context the saved values are left as they are, but the
                    // activities are still finished.
                    if (ContextHolder.appContext != null) {
                        SdkUtils.permanentSave(ContextHolder.appContext!!, "onesdk_access_account", "")
                        SdkUtils.permanentSave(ContextHolder.appContext!!, "onesdk_access_token", "")
                        SdkUtils.permanentSave(ContextHolder.appContext!!, "onesdk_access_logintype", "")
                        provider.getService().phoneMd5Code = ""
                        SdkUtils.permanentSave(ContextHolder.appContext!!, "onesdk_access_nickName", "")
                    }
                    ActivityFinisher.finishActivities()
                }
                break
            } catch (ignored: InterruptedException) {
            }
        }
    }
}
