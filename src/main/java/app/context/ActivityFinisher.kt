package app.context

import android.content.Intent
import com.taldador.onesdk.view.forget.oneSDKForgetView
import com.taldador.onesdk.view.info.oneSDKUserInfoView
import com.taldador.onesdk.view.login.oneSDKAutoLoginView
import com.taldador.onesdk.view.login.oneSDKLoginView
import com.taldador.onesdk.view.login.oneSDKSelfLoginView
import com.taldador.onesdk.view.register.oneSDKSelfRegisterView
import com.taldador.onesdk.view.showTips.oneSDKTipsView

object ActivityFinisher {
    fun finishActivities() {
        // Without an application context nothing is finished or started.
        val ctx = ContextHolder.appContext ?: return
        oneSDKLoginView.instance?.finish()
        oneSDKSelfLoginView.instance?.finish()
        oneSDKSelfRegisterView.instance?.finish()
        oneSDKAutoLoginView.instance?.finish()
        oneSDKTipsView.activityInstance?.finish()
        oneSDKForgetView.activeInstance?.finish()
        oneSDKUserInfoView.instance?.finish()
        // The auto-login view is started from the application context only while instance is
        // null.
        if (oneSDKAutoLoginView.instance != null) return
        // Started outside an Activity, so in a task of its own.
        val intent = Intent(ContextHolder.appContext, oneSDKAutoLoginView::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
