package app.looper

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.content.Intent
import android.util.Log
import app.SdkApplication
import app.config.SdkConfig
import app.context.ContextHolder
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.view.login.oneSDKLoginView
import org.json.JSONException
import org.json.JSONObject

/**
 * Dispatches on info.what. 20481 and 20482 share a branch, and any other code is only logged.
 * 20481/20482 are login answers, 20483 a switch of account and 20484 the account-deletion answer.
 */
class MessageHandler(looper: Looper) : Handler(looper) {
    override fun handleMessage(info: Message) {
        super.handleMessage(info)
        Log.d("oneSDK", "id " + info.what)
        if (info.what == 20481 || info.what == 20482) {
            // getString returns null for a missing key, and toString() on null gives "null", so a
            // missing value also counts as non-empty.
            if (info.data.getString("value").toString().isNotEmpty()) {
                answer(info.data.getString("value").toString(), ::onLoginResult)
            }
        } else if (info.what == 20484) {
            if (info.data.getString("value").toString().isNotEmpty()) {
                answer(info.data.getString("value").toString(), ::onClearResult)
            }
        } else if (info.what == 20483) {
            finishScreens()
            val context = ContextHolder.appContext ?: return
            context.startActivity(Intent(context, oneSDKLoginView::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Hands the answer on; a text that is none (such as "post err: ...") is only logged, as an empty one is. */
    private fun answer(value: String, handle: (JSONObject) -> Unit) {
        try {
            handle(JSONObject(value))
        } catch (e: JSONException) {
            Log.e("oneSDK", "no answer: $value")
        }
    }

    /** Code "200" stores the session and closes the SDK's screens; another code shows its msg. */
    private fun onLoginResult(result: JSONObject) {
        val context = ContextHolder.appContext ?: return
        if (result.getString("code") != "200") {
            ToastUtils.showToast(context, result.getString("msg"))
            return
        }
        SdkConfig.getInstance().apply {
            account = result.getString("account")
            userId = result.getString("user_id")
            nickName = result.getString("nickName")
            loginTime = result.getString("logintime")
            loginType = result.getString("loginType")
        }
        SdkUtils.permanentSave(context, "onesdk_access_account", result.getString("account"))
        SdkUtils.permanentSave(context, "onesdk_access_token", result.getString("access_token"))
        SdkUtils.permanentSave(context, "onesdk_access_logintype", result.getString("loginType"))
        SdkUtils.permanentSave(context, "onesdk_access_nickName", result.getString("nickName"))
        finishScreens()
    }

    /** Code "200" clears the stored session and closes the SDK's screens; another shows its msg. */
    private fun onClearResult(result: JSONObject) {
        val context = ContextHolder.appContext ?: return
        if (result.getString("code") != "200") {
            ToastUtils.showToast(context, result.getString("msg"))
            return
        }
        for (key in listOf("onesdk_access_account", "onesdk_access_token", "onesdk_access_logintype", "onesdk_access_nickName")) {
            SdkUtils.permanentSave(context, key, "")
        }
        finishScreens()
    }

    private fun finishScreens() {
        val screens = SdkApplication.settings.getInstance().activities
        for (screen in screens) {
            screen.finish()
        }
        screens.clear()
    }
}
